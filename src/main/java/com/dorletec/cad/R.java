package com.dorletec.cad;

public final class R {
    public static final class drawable {
        public static final int cortina_brujula = 0x7f010000;
        public static final int cortina_coordenada = 0x7f010001;
        public static final int cortina_silencio = 0x7f010002;
        public static final int cortina_sonido = 0x7f010003;
        public static final int cortina_vibrar = 0x7f010004;
        public static final int cortina_volumen = 0x7f010005;
    }

    public static final class id {
        public static final int __arcore_cancelButton = 0x7f020000;
        public static final int __arcore_continueButton = 0x7f020001;
        public static final int __arcore_messageText = 0x7f020002;
    }

    public static final class layout {
        public static final int __arcore_education = 0x7f030000;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f040000;
        public static final int ic_launcher_background = 0x7f040001;
        public static final int ic_launcher_foreground = 0x7f040002;
        public static final int ic_launcher_monochrome = 0x7f040003;
    }

    public static final class raw {
        public static final int keep_arcore = 0x7f050000;
    }

    public static final class string {
        public static final int __arcore_cancel = 0x7f060000;
        public static final int __arcore_continue = 0x7f060001;
        public static final int __arcore_install_app = 0x7f060002;
        public static final int __arcore_install_feature = 0x7f060003;
        public static final int __arcore_installing = 0x7f060004;
        public static final int cortina_brujula = 0x7f060005;
        public static final int cortina_con_sonido = 0x7f060006;
        public static final int cortina_coordenada = 0x7f060007;
        public static final int cortina_silencio = 0x7f060008;
        public static final int cortina_sonido = 0x7f060009;
        public static final int cortina_vibracion = 0x7f06000a;
        public static final int cortina_volumen = 0x7f06000b;
    }
}
