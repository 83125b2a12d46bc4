// Stand-in for gomobile's go.Seq, the Java runtime of the pelmelix Go binding, whose native side
// is not here: reference numbers are plain ints and nothing is counted.
package go;

public final class Seq {
    private Seq() {}

    public static void touch() {}

    public static void incGoRef(int refnum) {}

    public interface Proxy {
        int incRefnum();
    }

    public static final class Ref {
        public final int refnum;

        public Ref(int refnum) {
            this.refnum = refnum;
        }
    }
}
