// Stand-in for WMA (JSR 120), which no registry serves: a message.
package javax.wireless.messaging;

public interface Message {
}
