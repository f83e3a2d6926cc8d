package obsarex.bm.smjg.vtx;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int blue=0x7f060000;
    }
    public static final class drawable {
        public static final int b5=0x7f020000;
        public static final int background_fill=0x7f020001;
        public static final int bborder=0x7f020002;
        public static final int bg03=0x7f020003;
        public static final int chkflag=0x7f020004;
        public static final int errhpress=0x7f020005;
        public static final int errlpress=0x7f020006;
        public static final int errtemphp=0x7f020007;
        public static final int errtemplp=0x7f020008;
        public static final int g5=0x7f020009;
        public static final int heatoff=0x7f02000a;
        public static final int ic_launcher=0x7f02000b;
        public static final int logo=0x7f02000c;
        public static final int progress_fill=0x7f02000d;
        public static final int promocio=0x7f02000e;
        public static final int r5=0x7f02000f;
        public static final int remoteoff=0x7f020010;
        public static final int run=0x7f020011;
        public static final int seek_thumb_normal=0x7f020012;
        public static final int seekbar_progress=0x7f020013;
        public static final int selset=0x7f020014;
        public static final int selset1=0x7f020015;
        public static final int selset2=0x7f020016;
        public static final int set=0x7f020017;
        public static final int set1=0x7f020018;
        public static final int set2=0x7f020019;
        public static final int tempagoff=0x7f02001a;
        public static final int templpoff=0x7f02001b;
        public static final int x5=0x7f02001c;
    }
    public static final class id {
        public static final int TextView02=0x7f070030;
        public static final int acceler=0x7f07001d;
        public static final int bdown=0x7f070017;
        public static final int bexit=0x7f070008;
        public static final int bok=0x7f070018;
        public static final int bsel=0x7f070015;
        public static final int chkflag=0x7f07001e;
        public static final int clhist=0x7f07000c;
        public static final int ffjunk=0x7f070016;
        public static final int first=0x7f07002c;
        public static final int flipper=0x7f07002b;
        public static final int glsurfaceview=0x7f070019;
        public static final int glv=0x7f07002f;
        public static final int hidecontainer=0x7f07001c;
        public static final int hidecontainerg=0x7f07001a;
        public static final int horizcontainer=0x7f07001f;
        public static final int imageresp=0x7f070001;
        public static final int imagprom=0x7f070032;
        public static final int lab1=0x7f070020;
        public static final int lab10=0x7f07002a;
        public static final int lab2=0x7f070022;
        public static final int lab3=0x7f070023;
        public static final int lab4=0x7f070024;
        public static final int lab5=0x7f070025;
        public static final int lab6=0x7f070026;
        public static final int lab7=0x7f070027;
        public static final int lab8=0x7f070028;
        public static final int lab9=0x7f070029;
        public static final int labx=0x7f070021;
        public static final int mainlayout=0x7f070000;
        public static final int maxunit=0x7f07000e;
        public static final int maxval=0x7f07000d;
        public static final int minmax=0x7f070002;
        public static final int minmaxf=0x7f070003;
        public static final int minunit=0x7f07000b;
        public static final int minval=0x7f07000a;
        public static final int namea=0x7f070005;
        public static final int nameb=0x7f07000f;
        public static final int namec=0x7f070012;
        public static final int next1=0x7f070031;
        public static final int second=0x7f07002d;
        public static final int third=0x7f07002e;
        public static final int txttabb=0x7f070009;
        public static final int unita=0x7f070007;
        public static final int unitb=0x7f070011;
        public static final int unitc=0x7f070014;
        public static final int vala=0x7f070006;
        public static final int valb=0x7f070010;
        public static final int valc=0x7f070013;
        public static final int ver=0x7f070004;
        public static final int xx1=0x7f07001b;
    }
    public static final class layout {
        public static final int first_view=0x7f030000;
        public static final int glview=0x7f030001;
        public static final int main=0x7f030002;
        public static final int second_view=0x7f030003;
        public static final int third_view=0x7f030004;
    }
    public static final class string {
        public static final int app_name=0x7f050001;
        public static final int hello=0x7f050000;
    }
    public static final class xml {
        public static final int device_filter=0x7f040000;
    }
}
