// Stand-in for the VPN engine's Android binding: iterator over strings.
package io.nekohasekai.libbox;

public interface StringIterator {
    boolean hasNext();

    String next();

    int len();
}
