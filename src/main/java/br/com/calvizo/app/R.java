package br.com.calvizo.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int drivemax_icon = 0x7f07006a;
        public static int rydavo_logo = 0x7f07008c;
        public static int rydavo_logo_round = 0x7f07008d;
        public static int ic_nav_inicio = 0x7f070076;
        public static int ic_nav_corridas = 0x7f070074;
        public static int ic_nav_mapa = 0x7f070077;
        public static int ic_nav_voz = 0x7f07007a;
        public static int ic_nav_historico = 0x7f070075;
        public static int ic_nav_semaforo = 0x7f070079;
        public static int ic_nav_perfil = 0x7f070078;
        public static int ic_nav_configuracoes = 0x7f070073;
        public static int ic_offer_fare = 0x7f07007c;
        public static int ic_offer_cost = 0x7f07007b;
        public static int ic_offer_profit = 0x7f07007d;
        public static int ic_offer_route = 0x7f07007e;
        private drawable() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0f0000;
        public static int offer_reading_accessibility = 0x7f0f0001;
        private xml() {}
    }

    public static final class string {
        public static int offer_reading_label = 0x7f0c0078;
        public static int offer_reading_summary = 0x7f0c0079;
        public static int offer_reading_description = 0x7f0c0077;
        private string() {}
    }
}
