// Stand-in for JSR-120 messaging (SMS billing), which MicroEmulator lacks; nothing implements it, and
// MicroEmulator's Connector has no "sms" protocol, so every purchase stays unpaid.
package javax.wireless.messaging;

public interface MessageConnection extends javax.microedition.io.Connection {

	Message newMessage(String type);

	void send(Message msg) throws java.io.IOException;
}
