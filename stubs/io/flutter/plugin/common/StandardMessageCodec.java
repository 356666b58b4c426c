// Stand-in for Flutter's StandardMessageCodec (the engine is a host, not rebuilt here). Values pass
// between the host and the plug-ins as the Java objects that this codec would decode, so it
// encodes nothing.
package io.flutter.plugin.common;

public final class StandardMessageCodec {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();

    private StandardMessageCodec() {}
}
