package com.syrorio.utils.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * A typed message: an int type and an ordered list of values. A value is an Integer, Long,
 * Boolean, String, byte[], a nested Message or null, and keeps its type across the wire.
 * <p>
 * Wire format (big-endian, written and read only here): int type, int count, then per value one
 * tag byte and its data: 0 null; 1 Integer (int); 2 Long (long); 3 Boolean (one byte, 0 or 1);
 * 4 String (int length, UTF-8 bytes); 5 byte[] (int length, bytes); 6 Message (itself, nested).
 */
public class Message
{
	static final int MAX_DATA = 64 * 1024 * 1024;
	static final int MAX_DEPTH = 64;

	int type;
	ArrayList values = new ArrayList();

	public Message()
	{
		this(0);
	}

	public Message(int type)
	{
		this.type = type;
	}

	public int getType()
	{
		return type;
	}

	/**
	 * Adds a value at the end. Primitives arrive boxed (int as Integer, long as Long, boolean
	 * as Boolean); any other type is refused here rather than on the wire.
	 */
	public void append(Object o)
	{
		if (o != null && !(o instanceof Integer) && !(o instanceof Long) && !(o instanceof Boolean)
				&& !(o instanceof String) && !(o instanceof byte[]) && !(o instanceof Message))
		{
			throw new IllegalArgumentException("A Message cannot carry a " + o.getClass().getName());
		}
		values.add(o);
	}

	public Object get(int i)
	{
		return values.get(i);
	}

	/**
	 * Removes and returns the last value.
	 */
	public Object pop()
	{
		return values.remove(values.size() - 1);
	}

	public int length()
	{
		return values.size();
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("Message[").append(type);
		for (int i = 0; i < values.size(); i++)
		{
			Object o = values.get(i);
			sb.append(", ");
			if (o instanceof byte[])
			{
				sb.append("byte[").append(((byte[]) o).length).append("]");
			}
			else
			{
				sb.append(o);
			}
		}
		return sb.append("]").toString();
	}

	void write(DataOutputStream out) throws IOException
	{
		out.writeInt(type);
		out.writeInt(values.size());
		for (int i = 0; i < values.size(); i++)
		{
			Object o = values.get(i);
			if (o == null)
			{
				out.writeByte(0);
			}
			else if (o instanceof Integer)
			{
				out.writeByte(1);
				out.writeInt(((Integer) o).intValue());
			}
			else if (o instanceof Long)
			{
				out.writeByte(2);
				out.writeLong(((Long) o).longValue());
			}
			else if (o instanceof Boolean)
			{
				out.writeByte(3);
				out.writeByte(((Boolean) o).booleanValue() ? 1 : 0);
			}
			else if (o instanceof String)
			{
				out.writeByte(4);
				byte[] b = ((String) o).getBytes("UTF-8");
				out.writeInt(b.length);
				out.write(b);
			}
			else if (o instanceof byte[])
			{
				out.writeByte(5);
				byte[] b = (byte[]) o;
				out.writeInt(b.length);
				out.write(b);
			}
			else
			{
				out.writeByte(6);
				((Message) o).write(out);
			}
		}
	}

	static Message read(DataInputStream in, int depth) throws IOException
	{
		if (depth > MAX_DEPTH)
		{
			throw new IOException("Message nested too deeply");
		}
		Message m = new Message(in.readInt());
		int count = in.readInt();
		if (count < 0 || count > MAX_DATA)
		{
			throw new IOException("Bad Message value count " + count);
		}
		for (int i = 0; i < count; i++)
		{
			int tag = in.readUnsignedByte();
			switch (tag)
			{
				case 0:
					m.values.add(null);
					break;
				case 1:
					m.values.add(Integer.valueOf(in.readInt()));
					break;
				case 2:
					m.values.add(Long.valueOf(in.readLong()));
					break;
				case 3:
					m.values.add(Boolean.valueOf(in.readUnsignedByte() != 0));
					break;
				case 4:
					m.values.add(new String(readData(in), "UTF-8"));
					break;
				case 5:
					m.values.add(readData(in));
					break;
				case 6:
					m.values.add(read(in, depth + 1));
					break;
				default:
					throw new IOException("Bad Message value tag " + tag);
			}
		}
		return m;
	}

	private static byte[] readData(DataInputStream in) throws IOException
	{
		int n = in.readInt();
		if (n < 0 || n > MAX_DATA)
		{
			throw new IOException("Bad Message data length " + n);
		}
		byte[] b = new byte[n];
		in.readFully(b);
		return b;
	}
}
