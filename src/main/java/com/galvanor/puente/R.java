package com.galvanor.puente;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int fondo_icono=0x7f020004;
    }

    public static final class drawable {
        private drawable() {}

        public static int banner=0x7f040000;
        public static int ic_aviso=0x7f040001;
        public static int ic_frente=0x7f040008;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher=0x7f080000;
    }

    public static final class string {
        private string() {}

        public static int control_descripcion=0x7f090008;
    }

    public static final class xml {
        private xml() {}

        public static int control=0x7f0c0000;
    }
}
