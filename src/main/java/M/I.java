package M;

/**
 * The PIN is compared as a whole int with the number typed at start, so a value above nine digits
 * can never be entered.
 */
final class I {
    public static int b = 33554336;
    public static int r = 16777471;
    public static int t = 16783216;
    public static int o = 16975108;
    public static int z = 16909060; // password asked at start, 0 - none
    // cyrillic characters' range
    public static short a = 1040;
    public static short j = 1103;
    // flags
    public static byte l = 3; // bit 0 - autoscroll with backlight, bit 1 - always light
    public static byte c = 1; // hyphenation, 0 - by words, 1 - by syllables
    public static byte v = 0; // autoscroll with vibration
    /**
     * Only bits 0-2 are written back by the settings form, so the other bits of this default are
     * lost on the first save.
     */
    public static byte f = 0x41; // bits 0-1 - font size, bit 2 - bold font
    public static byte k = 0x50;
    public static short h = 0;
    /**
     * Entries are cut at '|' and fetched by position through ML.Text. Adding or removing one
     * shifts every later index, and each entry, the last included, must end with '|'.
     */
    public static String g = "Список глав|Читать|Настройки|Помощь|O программе|Выход|Найти|Назад|подготовка...|" +
"Книга повреждена\n\n|поиск...|Текст не найден|Информация|Время: |\n" +
"Позиция:\n  |%)\n" +
"Размер:\n  |Дальше|Выбор|Шрифт|минимальный|мелкий|средний|крупный|Жирный|Всегда свет" +
"|Автолистание|с подсветкой|с вибрацией|плавное|Переносы|по словам|по слогам" +
"|Цвет букв/фона|Яркость|Пароль|Ввод|Пароль неверен|b)\n" +
"Осталось читать:\n  |Слишком большая глава\n" +
"|Выравнивание|Книгу подготовил(а) |                                                                                                              |.\n" +
"Сайт программы http://app-home.example" +
"|Инструкция:\n" +
"8 - вниз на одну строку,\n" +
"2 - вверх на одну строку,\n" +
"9 или левая функциональная клавиша - вниз на одну страницу,\n" +
"3 - вверх на одну страницу,\n" +
"1 - начало текста,\n" +
"7 - конец текста,\n" +
"5 - переключить автолистание,\n" +
"4 - замедлить автолистание,\n" +
"6 - ускорить автолистание,\n" +
"0 - поиск,\n" +
"# и 0 - повторить поиск,\n" +
"* и 1..9 - поставить закладку,\n" +
"# и 1..9 - перейти на закладку,\n" +
"вызов - информация,\n" +
"правая функциональная клавиша-выход.|";
}
