// Stand-in for JSR-120 messaging (SMS billing), which MicroEmulator lacks; nothing implements it, so no SMS is ever sent.
package javax.wireless.messaging;

public interface TextMessage extends Message {

	void setPayloadText(String data);
}
