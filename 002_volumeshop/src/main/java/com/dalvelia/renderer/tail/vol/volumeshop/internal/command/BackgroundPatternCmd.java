/*
 * Sets up a background image on the compositor in two parts: upload posts a small image resource
 * named bgnd_test to the server over HTTP, and getJSONs yields requests that select that resource
 * and stretch it. The name bgnd_test ties the two together: the upload creates a resource under it
 * and the requests refer to it. getJSONs ignores its context and always targets PrimaryCompositor.
 */
package com.dalvelia.renderer.tail.vol.volumeshop.internal.command;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONObject;

public class BackgroundPatternCmd implements IVolShopCommand {

	@Override
	public List<JSONObject> getJSONs(String context) {
		// Two requests in fixed order: first the image, then the mode.
		List<JSONObject> cmds = new ArrayList<JSONObject>();
		JSONObject c1Obj = new JSONObject();
		c1Obj.put("jsonrpc", "2.0");
		c1Obj.put("method", "PrimaryCompositor.SetProperty");
		JSONArray p1 = new JSONArray();
		p1.put("Background Image");
		p1.put("bgnd_test");
		c1Obj.put("params", p1);
		cmds.add(c1Obj);
		
		JSONObject c2Obj = new JSONObject();
		c2Obj.put("jsonrpc", "2.0");
		c2Obj.put("method", "PrimaryCompositor.SetProperty");
		JSONArray p2 = new JSONArray();
		p2.put("Background Mode");
		p2.put("Stretch");
		c2Obj.put("params", p2);
		cmds.add(c2Obj);
	  return cmds;
  }

  /**
   * Posts the resource body as a JSON header immediately followed by raw pixel bytes, with the
   * stream id in the query string and the caller's cookie as a header. Failures are reported only
   * on standard output or as a printed stack trace; the method returns nothing and never throws.
   */
  public static void upload(String urlVolShop, int streamId, String cookieString)
  {
    try {
      JSONObject json = new JSONObject();
      json.put("name", "bgnd_test");
      json.put("xSize", 2);
      json.put("ySize", 2);
      json.put("type", "volume-uchar3");
      String jsonMessage = json.toString();
      byte[] hea = jsonMessage.getBytes();
      
      // 12 bytes = 2 x 2 pixels x 3 bytes each, matching xSize, ySize and the uchar3 type in the
      // header.
      byte[] rgb = new byte[] {  (byte)255, 0, 0,
                                 0, (byte)255, 0,
                                 0, 0, (byte)255,
                                 (byte)255, (byte)255, (byte)255 };

      // The header and the pixels are concatenated with no separator or length prefix between
      // them.
      byte[] tot = new byte[hea.length + rgb.length];
      System.arraycopy(hea, 0, tot, 0, hea.length);
      System.arraycopy(rgb, 0, tot, hea.length, rgb.length);

      URL url = new URL(urlVolShop + "/uploadresource?streamId=" + streamId);
      System.out.println("POST: " + url.toString());
      System.out.println("CONT: " + new String(tot));
      HttpClient httpclient = new DefaultHttpClient();
      httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
      
      HttpPost post = new HttpPost(url.toString());
      post.setHeader("cookie", cookieString);
      AbstractHttpEntity entity = new ByteArrayEntity(tot);
      entity.setContentType("binary/octet-stream");
      entity.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE,"text/plain;charset=UTF-8"));
      post.setEntity(entity);
      
      HttpResponse response = httpclient.execute(post);
      HttpEntity resEntity = response.getEntity();

      int code = response.getStatusLine().getStatusCode();
      // On any status other than 200 the response body is read as UTF-8 in 1024-char chunks and
      // echoed; a 200 response body is not read.
      if(code != 200) {
        System.out.println("{XXXXX} VolShopServer returned (" + code + ")");
        InputStream in = resEntity.getContent();
        Reader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        char[] resBuffer = new char[1024];
        int resRead = 0;
        while( (resRead = reader.read(resBuffer)) != -1 ) {
          System.out.println( new String(resBuffer, 0, resRead) );
        }
        return;
      }
      
    } catch(Throwable th) {
      th.printStackTrace();
    }
  }

}
