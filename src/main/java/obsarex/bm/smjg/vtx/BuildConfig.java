package obsarex.bm.smjg.vtx;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
