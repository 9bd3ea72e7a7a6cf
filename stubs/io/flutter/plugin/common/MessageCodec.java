// Stand-in for the Flutter engine's io.flutter.plugin.common.MessageCodec (a host no registry serves).
// Messages pass as Java objects here, so a codec only names the kind of message.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
