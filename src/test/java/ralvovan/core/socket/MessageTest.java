/*
 * Checks that message ids built by createSendMessageId parse back into every Message field and
 * contain no space or ';'. It also checks that the receiving side can rebuild the same receive id
 * from the parsed fields, and that connAttr values passed through escape come back from
 * getSendAttr unescaped.
 */
package ralvovan.core.socket;

import static org.junit.Assert.*;

import org.junit.Test;

public class MessageTest {

	@Test
	public void sendIdParsesBackAndReceiverRebuildsRecvId() throws Exception {
		// connAttr as UdpSendSocketPiper builds it
		String connAttr = "relayhost=" + Message.escape("relay.example") + ";relayport=9000;proxyport=10053;udpres=true;"
				+ "localhost=" + Message.escape("fe80:0:0:0:0:0:0:1%eth0") + ";localport=5353;destrtimeout=7;recvver=1.4;";
		// The IPv6 hosts with ':' and '%', and the ids with '$' and '_', must all survive the
		// round trip through the id.
		String sendId = Message.createSendMessageId("udp", 1700000000000L, "482913377", "100$ab_c", "fe80:0:0:0:0:0:0:2%eth0", 40000,
				"200$xyz", "printer.local", 53, connAttr);
		String recvId = Message.createRecvMessageId("udp", 1700000000000L, "482913377", "100$ab_c", "fe80:0:0:0:0:0:0:2%eth0", 40000,
				"200$xyz", "printer.local", 53, connAttr);
		assertTrue(sendId.startsWith("udp"));
		assertEquals(-1, sendId.indexOf(' '));
		assertEquals(-1, sendId.indexOf(';'));
		// Send and receive ids built from the same fields must differ.
		assertNotEquals(sendId, recvId);

		Message m = new Message(sendId);
		assertEquals("udp", m.protocolType);
		assertEquals(1700000000000L, m.timestamp);
		assertEquals("482913377", m.random);
		assertEquals("100$ab_c", m.id);
		assertEquals("fe80:0:0:0:0:0:0:2%eth0", m.host);
		assertEquals(40000, m.port);
		assertEquals("200$xyz", m.recvId);
		assertEquals("printer.local", m.destHost);
		assertEquals(53, m.destPort);
		assertEquals(connAttr, m.connAttr);
		assertEquals("fe80:0:0:0:0:0:0:1%eth0", m.getSendAttr("localhost"));
		assertEquals("1.4", m.getSendAttr("recvver"));

		// as UdpRecvSocketPiper rebuilds it on the receiving device (its own ID = 200$xyz)
		assertEquals(recvId, Message.createRecvMessageId("udp", m.timestamp, m.random, m.id, m.host, m.port, "200$xyz",
				m.destHost, m.destPort, m.connAttr));
		// A receive id parses back to the same connAttr as the send id.
		assertEquals(connAttr, new Message(recvId).connAttr);
		assertTrue(Message.createCtrlMessageId("100$ab_c", 3).indexOf(' ') == -1);
	}

	@Test
	public void getSendAttrUnescapesValue() throws Exception {
		// The escaped value holds ';', '=', ' ', '%' and ',', the first two being the separators
		// seen in a connAttr entry.
		String connAttr = "localhost=" + Message.escape("a;b=c %d,e") + ";localport=1;";
		Message m = new Message(Message.createSendMessageId("tcp", 1L, "1", "1$a", "h", 1, "2$b", "d", 2, connAttr));
		assertEquals("a;b=c %d,e", m.getSendAttr("localhost"));
		assertEquals("1", m.getSendAttr("localport"));
		// A key missing from connAttr gives an empty string, not null.
		assertEquals("", m.getSendAttr("udpres"));
	}
}
