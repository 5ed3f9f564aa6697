package info.veltero.ripplelibrary;

public final class R {
    private R(){}

    public static final class string{
        public static final int app_name=0x7f110033;
        private string(){

        }
    }
    public static final class attr{
        public static final int VoiceRippleView_iconSize=0x7f040008;
        public static final int VoiceRippleView_rippleColor=0x7f040009;
        public static final int VoiceRippleView_rippleRadius=0x7f04000a;
        private attr(){

        }
    }
    public static final class styleable {
        public static final int[] VoiceRippleView={0x7f040008,0x7f040009,0x7f04000a};

        public static final int VoiceRippleView_VoiceRippleView_iconSize=0;
        public static final int VoiceRippleView_VoiceRippleView_rippleColor=1;
        public static final int VoiceRippleView_VoiceRippleView_rippleRadius=2;

        private styleable(){
        }
    }
}
