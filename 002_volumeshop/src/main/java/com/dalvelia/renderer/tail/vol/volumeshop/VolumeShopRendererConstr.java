/*
 * Builds a renderer by packing the upstream's renderer id, the first extra argument as the
 * instance list, and the "ImageSet" and "ds" parameters into a VolumeShopInit. It then hands that
 * init to a subclass hook, which picks the concrete renderer type.
 */
package com.dalvelia.renderer.tail.vol.volumeshop;

import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.IRendererConstr;
import com.dalvelia.renderer.IUpstream;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.init.VolumeShopInit;

import java.util.List;
import java.util.Map;

import org.dcm4che2.data.DicomObject;

public abstract class VolumeShopRendererConstr implements IRendererConstr {

	public IRenderer createRenderer(IUpstream pre, Map<String, Object> params, Object... args) {
		VolumeShopInit init = new VolumeShopInit();
		// args must hold at least one element and args[0] must be a List; otherwise this throws
		// before any renderer is made.
		init.setInstances((List)args[0]);
		init.setFilteredImageSet((FilteredImageSet)params.get("ImageSet"));

		init.setRendererId(pre.getRendererId());
		init.setDisplaySet((DicomObject)params.get("ds"));

		return createRenderer(params, init);
	}
	
	protected abstract VolumeShopRenderer createRenderer(Map<String, Object> params, VolumeShopInit init);
}
