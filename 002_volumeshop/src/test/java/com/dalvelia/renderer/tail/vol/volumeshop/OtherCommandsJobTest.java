package com.dalvelia.renderer.tail.vol.volumeshop;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.MouseEvent;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.dalvelia.renderer.tail.vol.volumeshop.internal.ServerContext;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.ServerStream;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.command.BackgroundPatternCmd;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.command.EmissionCmd;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.command.LoadCmd;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.command.MouseInteractionCmd;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.command.RenderModeCmd;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.command.RendererCmd;

import volumeshop.standin.StandInServer;

/** The other commands reach the server through a stream. */
class OtherCommandsJobTest {

	@Test
	void commandsReachTheServer() throws Exception {
		ServerContext ctx = new ServerContext(TailFixture.server.getUrl(), "test");
		ServerStream s = ctx.createServerStream("Primary");
		// The pattern is uploaded before the command that points the compositor at it; the server
		// logs it as bgnd_test of type volume-uchar3.
		BackgroundPatternCmd.upload(ctx.urlVolShop, ctx.getStreamId(), ctx.cookieString);
		s.addCommand(new BackgroundPatternCmd());
		// Both mouse commands use one position, and the expected log holds a single cursor request
		// followed by one button request per command.
		s.addCommand(new MouseInteractionCmd(MouseEvent.BUTTON1, 0, 0.25, -0.5, 0));
		s.addCommand(new MouseInteractionCmd(MouseEvent.BUTTON3, 0, 0.25, -0.5, 2));
		s.addCommand(new EmissionCmd("VolRen", new float[] {0.5f}));
		s.addCommand(new RendererCmd("VolRen", false));
		s.addCommand(new RenderModeCmd("MIP"));
		s.addCommand(new LoadCmd("http://127.0.0.1/data", 5));
		// Queued commands reach the server only on this flush, so the log is read after it.
		s.flushUnSynced();

		StandInServer.Stream st = TailFixture.server.getStream(ctx.getStreamId());
		Map<String, Object> upload = st.getUploads().get(0);
		assertEquals("bgnd_test volume-uchar3", upload.get("name") + " " + upload.get("type"));
		StringBuilder got = new StringBuilder();
		// One line per request, method then parameters, in the order the server received them.
		for (Map<String, Object> r : st.getRequests()) got.append(r.get("method")).append(r.get("params")).append('\n');
		assertEquals("PrimaryCompositor.SetProperty[Background Image, bgnd_test]\nPrimaryCompositor.SetProperty[Background Mode, Stretch]\n"
				+ "3D View.cursor[mouse0.cursor, {x=0.25, y=-0.5}]\n3D View.button[mouse0.leftbutton, true]\n3D View.button[mouse0.rightbutton, false]\n"
				+ "PrimaryVolRen.SetProperty[Channels, [{Emission=0.5}]]\nPrimaryVolRen.SetProperty[Enabled, false]\n"
				+ "PrimaryVolRen.SetProperty[Technique, MIP]\ndownloadFrom[http://127.0.0.1/data]\n", got.toString());
		ctx.finish();
	}
}
