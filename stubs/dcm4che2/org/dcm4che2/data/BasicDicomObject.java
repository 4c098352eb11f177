/*
 * Small stand-in replacement for the dcm4che2 toolkit, written for this project (dcm4che2 is not
 * served by the package registries here). Only the members the project uses, doing the real work.
 */
package org.dcm4che2.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * In-memory dataset. Each value is kept as a Java array (String[], double[], int[], short[]) or,
 * for a sequence, as the list of its items.
 */
public class BasicDicomObject implements DicomObject {
	private final Map<Integer, Element> elements = new TreeMap<Integer, Element>();

	/** Value of a tag; a sequence when its value is the item list. */
	private static class Element implements DicomElement {
		final VR vr;
		final Object value;

		Element(VR vr, Object value) {
			this.vr = vr;
			this.value = value;
		}

		@SuppressWarnings("unchecked")
		List<DicomObject> items() {
			return (List<DicomObject>) value;
		}

		public int countItems() {
			return items().size();
		}

		public DicomObject getDicomObject(int index) {
			return items().get(index);
		}

		public DicomObject addDicomObject(DicomObject item) {
			items().add(item);
			return item;
		}
	}

	private Object value(int tag) {
		Element el = elements.get(tag);
		return el == null ? null : el.value;
	}

	public String getString(int tag) {
		String[] s = getStrings(tag);
		return s == null ? null : s[0];
	}

	public String[] getStrings(int tag) {
		Object v = value(tag);
		if (v == null || v instanceof String[]) return (String[]) v;
		double[] d = getDoubles(tag);
		String[] s = new String[d.length];
		for (int i = 0; i < d.length; i++) s[i] = (v instanceof double[]) ? Double.toString(d[i]) : Integer.toString((int) d[i]);
		return s;
	}

	public int getInt(int tag) {
		return (int) getDouble(tag);
	}

	public double getDouble(int tag) {
		double[] d = getDoubles(tag);
		return d == null ? 0 : d[0];
	}

	public double[] getDoubles(int tag) {
		Object v = value(tag);
		if (v == null || v instanceof double[]) return (double[]) v;
		double[] d;
		if (v instanceof String[]) {
			String[] s = (String[]) v;
			d = new double[s.length];
			for (int i = 0; i < s.length; i++) d[i] = Double.parseDouble(s[i].trim());
		} else if (v instanceof int[]) {
			int[] s = (int[]) v;
			d = new double[s.length];
			for (int i = 0; i < s.length; i++) d[i] = s[i];
		} else {
			short[] s = (short[]) v;
			d = new double[s.length];
			for (int i = 0; i < s.length; i++) d[i] = s[i];
		}
		return d;
	}

	public short[] getShorts(int tag) {
		return (short[]) value(tag);
	}

	public boolean contains(int tag) {
		return elements.containsKey(tag);
	}

	public DicomElement get(int tag) {
		return elements.get(tag);
	}

	public void putString(int tag, VR vr, String value) {
		boolean text = vr == VR.ST || vr == VR.LT || vr == VR.UT;
		putStrings(tag, vr, text ? new String[] {value} : value.split("\\\\", -1));
	}

	public void putStrings(int tag, VR vr, String[] values) {
		elements.put(tag, new Element(vr, values));
	}

	public void putInt(int tag, VR vr, int value) {
		elements.put(tag, new Element(vr, new int[] {value}));
	}

	public void putDouble(int tag, VR vr, double value) {
		putDoubles(tag, vr, new double[] {value});
	}

	public void putDoubles(int tag, VR vr, double[] values) {
		elements.put(tag, new Element(vr, values));
	}

	public void putShorts(int tag, VR vr, short[] values) {
		elements.put(tag, new Element(vr, values));
	}

	public DicomElement putSequence(int tag) {
		Element el = new Element(VR.SQ, new ArrayList<DicomObject>());
		elements.put(tag, el);
		return el;
	}

	public int resolveTag(int privateTag, String privateCreator) {
		return resolveTag(privateTag, privateCreator, false);
	}

	public int resolveTag(int privateTag, String privateCreator, boolean reserve) {
		int group = privateTag & 0xffff0000, free = -1;
		for (int block = 0x10; block <= 0xff; block++) {
			String creator = getString(group | block);
			if (privateCreator.equals(creator)) return group | (block << 8) | (privateTag & 0xff);
			if (creator == null && free == -1) free = block;
		}
		if (!reserve) return -1;
		putString(group | free, VR.LO, privateCreator);
		return group | (free << 8) | (privateTag & 0xff);
	}

	/*
	 * Binary form: element count, then per element tag, VR name, a kind byte (0 strings, 1 doubles,
	 * 2 ints, 3 shorts, 4 sequence), the value count and the values (strings as UTF-8 with their length,
	 * items written recursively).
	 */
	public byte[] toBytes() {
		// Unlike dcm4che2, which writes datasets as DICOM through DicomOutputStream, this stub's
		// bytes follow its own layout, and only fromBytes reads them back.
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		try {
			write(new DataOutputStream(bout));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return bout.toByteArray();
	}

	private void write(DataOutputStream out) throws IOException {
		out.writeInt(elements.size());
		for (Map.Entry<Integer, Element> e : elements.entrySet()) {
			Object v = e.getValue().value;
			out.writeInt(e.getKey());
			out.writeUTF(e.getValue().vr.name());
			if (v instanceof String[]) {
				String[] a = (String[]) v;
				out.writeByte(0); out.writeInt(a.length);
				for (String s : a) {
					byte[] b = s.getBytes(StandardCharsets.UTF_8);
					out.writeInt(b.length); out.write(b);
				}
			} else if (v instanceof double[]) {
				double[] a = (double[]) v;
				out.writeByte(1); out.writeInt(a.length);
				for (double d : a) out.writeDouble(d);
			} else if (v instanceof int[]) {
				int[] a = (int[]) v;
				out.writeByte(2); out.writeInt(a.length);
				for (int i : a) out.writeInt(i);
			} else if (v instanceof short[]) {
				short[] a = (short[]) v;
				out.writeByte(3); out.writeInt(a.length);
				for (short s : a) out.writeShort(s);
			} else {
				List<DicomObject> items = e.getValue().items();
				out.writeByte(4); out.writeInt(items.size());
				for (DicomObject item : items) out.write(item.toBytes());
			}
		}
	}

	/**
	 * Reads a dataset written by toBytes.
	 */
	public static DicomObject fromBytes(byte[] data) throws IOException {
		return read(new DataInputStream(new ByteArrayInputStream(data)));
	}

	private static BasicDicomObject read(DataInputStream in) throws IOException {
		BasicDicomObject obj = new BasicDicomObject();
		for (int n = in.readInt(); n > 0; n--) {
			int tag = in.readInt();
			VR vr = VR.valueOf(in.readUTF());
			int kind = in.readByte(), len = in.readInt();
			Object v;
			if (kind == 0) {
				String[] a = new String[len];
				for (int i = 0; i < len; i++) {
					byte[] b = new byte[in.readInt()];
					in.readFully(b);
					a[i] = new String(b, StandardCharsets.UTF_8);
				}
				v = a;
			} else if (kind == 1) {
				double[] a = new double[len];
				for (int i = 0; i < len; i++) a[i] = in.readDouble();
				v = a;
			} else if (kind == 2) {
				int[] a = new int[len];
				for (int i = 0; i < len; i++) a[i] = in.readInt();
				v = a;
			} else if (kind == 3) {
				short[] a = new short[len];
				for (int i = 0; i < len; i++) a[i] = in.readShort();
				v = a;
			} else {
				List<DicomObject> a = new ArrayList<DicomObject>();
				for (int i = 0; i < len; i++) a.add(read(in));
				v = a;
			}
			obj.elements.put(tag, new Element(vr, v));
		}
		return obj;
	}
}
