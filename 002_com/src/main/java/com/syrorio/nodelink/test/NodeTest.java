package com.syrorio.nodelink.test;

import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.NodeLinkConversation;
import com.syrorio.nodelink.tcp.TcpEndpoint;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class NodeTest
{
	static byte[] objectToBytes(Object o)throws IOException
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bout);
		out.writeObject(o);
		// Flushing and closing the object stream pushes everything into bout before its bytes are
		// taken.
		out.flush();
		out.close();
		
		return bout.toByteArray();
	}
	
	static Object bytesToObject(byte[] dat)throws Exception
	{
		ByteArrayInputStream bin = new ByteArrayInputStream(dat);
		ObjectInputStream oin = new ObjectInputStream(bin)
		{
			protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
			{
				String name = desc.getName();
				// Only ArrayList and String may be resolved, so any other class in a packet fails
				// with InvalidClassException before it is loaded; payloads must hold nothing else.
				if( !name.equals(ArrayList.class.getName()) && !name.equals(String.class.getName()) )
					throw new InvalidClassException(name, "Unexpected class in packet");
				return super.resolveClass(desc);
			}
		};
		return oin.readObject();
	}
	

	//--------------------------------------------------------------------------------------------------

	static class NodeA extends Thread
	{
		public void run()
		{
			try
				{
				// The 500 ms pause gives NodeB time to start accepting on port 1000; no other
				// ordering ties the two threads.
				Thread.sleep(500);   // let the server get started
				ArrayList m;

				// Create some node instances
				Node me = new Node("ANY RANDOM NODE");
				Node theserver = new Node("THE SERVER");
	
				// Configure the remote node to talk via 127.0.0.1:1000
				me.setRemoteNodeAddress(theserver, new TcpEndpoint("127.0.0.1", 1000));

				// Say "hi"
				int ourConversation = 12345;
				m = new ArrayList();
				m.add("Hi There, talk to me on ...");
				m.add(me.getUID());
				// The conversation number goes as a String because the reader only admits Strings;
				// NodeB parses "12345" back to 12345.
				m.add(""+ourConversation);
				System.out.println(m);

				// Conversation -1 is the one NodeB waits on for its first packet.
				me.sendToSpecific(objectToBytes(m), theserver, new NodeLinkConversation(-1));

				System.out.println("Sent, waiting for initial response on "+ourConversation);
				m = (ArrayList) bytesToObject(me.nextPacketFromSpecific(new NodeLinkConversation(ourConversation)));

				// Got a basic response
				String response = (String)m.get(0);
				System.out.println("@ Someone replied '"+response+"'");
				
				// send the farewell message many times
				m = new ArrayList();
				m.add("Bye for now!");

				// This count must match NodeB's 10000 reads, or NodeB blocks waiting for packets
				// that never come.
				for( int i = 0; i < 10000; i++ )
					me.sendToSpecific(objectToBytes(m), theserver, new NodeLinkConversation(ourConversation));
				
				// done
				}
			catch( Throwable t )
				{
				t.printStackTrace();
				}
		}
		}

	static class NodeB extends Thread
	{
		public void run()
		{
			try
				{
				ArrayList m;
				int ourConversation;
				byte p[];
				
				// Create some node instances
				Node me = new Node();
				
				// accept requests on port 1000 (127.0.0.1:1000)
				me.acceptIncomingOn(new TcpEndpoint("127.0.0.1", 1000));
				
				// Wait for the first packet, then create a node referencing its sender
				System.out.println("Waiting for first packet");
				// Blocks until NodeA's greeting arrives on conversation -1.
				p = me.nextPacketFromSpecific(new NodeLinkConversation(-1));
				System.out.println("Got first packet");

				m = (ArrayList) bytesToObject(p);
					
				System.out.println("@ Someone random said '"+m.get(0)+"'");
					
				System.out.println("@ They live on node '"+m.get(1)+"'");
				System.out.println("@ I should talk to them on '"+m.get(2)+"'");
				Node theirNode = new Node((String)m.get(1));
				ourConversation = Integer.parseInt((String)m.get(2));

				m = new ArrayList();
				m.add("Hi there!");
				me.sendToSpecific(objectToBytes(m), theirNode, new NodeLinkConversation(ourConversation));

				// read all of the remaining packets
				for( int i = 0; i < 10000; i++ )
					m = (ArrayList) bytesToObject(me.nextPacketFromSpecific(new NodeLinkConversation(ourConversation)));

				// Got a basic response
				String response = (String)m.get(0);
				// m holds only the last of the 10000 packets read, so this prints the farewell
				// text.
				System.out.println("@ Someone finished the conversation with '"+response+"'");
					
				// done
				}
			catch( Throwable t )
				{
				t.printStackTrace();
				}
		}
	}
	
	//--------------------------------------------------------------------------------------------------
	
	public static void main(String args[])throws Exception
	{
		// Both threads start at once and main returns right away.
		new NodeA().start();
		new NodeB().start();
	}

}
