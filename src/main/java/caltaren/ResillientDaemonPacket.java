/*
 * Holds one daemon message (type, GUID and app address, payload) and converts it to and from the
 * frame described below. toBuffer returns a frame ready to write. parseFromDaemonBuffer reads a
 * frame back from a buffer that has just been filled and not yet flipped.
 */
package caltaren;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

// Frame, little-endian: 8-byte length of the rest, type byte (1 register, 2 topology, 3 data), GUID and app id (each a 4-byte length and UTF-8), data.
public class ResillientDaemonPacket {
	public byte type;
	public byte[] data;
	private ResillientSocketAddressGUID addr;

	public ResillientDaemonPacket(byte type, ResillientSocketAddressGUID addr, byte[] data)
	{
		this.type=type;
		this.addr=addr;
		this.data=data;
	}

	/**
	 * Only the GUID of addr is kept: the app id comes from app and the payload is empty, as in
	 * topologyPacket below.
	 */
	public static ResillientDaemonPacket registerPacket(String app, ResillientSocketAddressGUID addr)
	{
		return new ResillientDaemonPacket((byte)1, new ResillientSocketAddressGUID(addr.guid, app), new byte[0]);
	}

	public static ResillientDaemonPacket topologyPacket(String app, ResillientSocketAddressGUID addr)
	{
		return new ResillientDaemonPacket((byte)2, new ResillientSocketAddressGUID(addr.guid, app), new byte[0]);
	}

	public ResillientSocketAddressGUID getAddr()
	{
		return addr;
	}

	public ByteBuffer toBuffer()
	{
		byte[] guid=addr.guid.getBytes(StandardCharsets.UTF_8), app=addr.appId.getBytes(StandardCharsets.UTF_8);
		// 17 is the fixed part: 8 for the length, 1 for the type, and two 4-byte string lengths.
		// For example, GUID "node-a", app "app" and no data give 26 bytes.
		ByteBuffer buf=ByteBuffer.allocate(17+guid.length+app.length+data.length).order(ByteOrder.LITTLE_ENDIAN);
		// The length field does not count its own 8 bytes, so it is capacity minus 8 (18 in that
		// example).
		buf.putLong(buf.capacity()-8).put(type).putInt(guid.length).put(guid).putInt(app.length).put(app).put(data);
		return buf.flip();
	}

	public static ResillientDaemonPacket parseFromDaemonBuffer(ByteBuffer frame)
	{
		// A duplicate is used, so the caller's position and limit are left alone. flip takes the
		// caller's position as the end of the frame.
		ByteBuffer buf=frame.duplicate().flip().order(ByteOrder.LITTLE_ENDIAN);
		// The length is skipped; whatever is left after both strings becomes data.
		buf.getLong();
		byte type=buf.get();
		String[] addr=new String[2];
		for (int i=0; i<2; i++) {
			byte[] s=new byte[buf.getInt()];
			buf.get(s);
			addr[i]=new String(s, StandardCharsets.UTF_8);
		}
		byte[] data=new byte[buf.remaining()];
		buf.get(data);
		return new ResillientDaemonPacket(type, new ResillientSocketAddressGUID(addr[0], addr[1]), data);
	}
}
