/*
 * Holds the package's mutable static settings and its '|'-separated interface texts. ScaledFont
 * reads a and j as the inclusive character range it places after ASCII in its glyph table
 * (0x0410..0x044F, 64 code points, by default). It compares a with 0x41 to pick its single-byte
 * path and tests bit 0x04 of f to choose a bold system font.
 */
package D;

final class I {
	
	public static int b = 0x01FFFAA0;
	public static int r = 0x010000FF;
	public static int t = 0x01001770;
	public static int o = 0x01010101;
	
	public static int z = 0x01020304;
	/**
	 * ScaledFont gives this range glyph slots from 127 on, so the default 64 letters end at slot
	 * 190; if a exceeds j the range is empty.
	 */
	public static short a = 0x0410;
	public static short j = 0x044F;	
	
	public static byte l = 0b00000011;
	public static byte c = 1;
	public static byte v = 0;
	public static byte f = 0b01000001;
	public static byte k = 0b01010101;
	public static short h = 0;

	// '|'-separated texts, looked up by index in ML.Text
	public static String g =
	
	/* 00 */ "Список глав|Читать|Настройки|Помощь|O программе|Выход|Найти|Назад|подготовка...|Книга повреждена\n\n|поиск...|"
	/* 11 */ +"Текст не найден|"
	/* 12 */+"Информация|Время: |\nПозиция:\n  |%)\nРазмер:\n  |Дальше|"
	/* 17 */ +"Выбор|Шрифт|минимальный|мелкий|средний|крупный|Жирный|Всегда свет|"
	/* 25 */ +"Автолистание|с подсветкой|с вибрацией|плавное|Переносы|по словам|по слогам|"
	/* 32 */ +"Цвет букв/фона|Яркость|"
	/* 34 */ +"Пароль|Ввод|Пароль неверен|b)\nОсталось читать:\n  |Слишком большая глава\n|"
	/* 39 */+"Выравнивание|"
	/* 40 */+"Книгу подготовил(а) |                                                                                                              |.\nСайт программы http://program-site.example|"
	/* 43 */+"Инструкция:\n8 - вниз на одну строку,\n2 - вверх на одну строку,\n9 или левая функциональная клавиша - вниз на одну страницу,\n3 - вверх на одну страницу,\n1 - начало текста,\n7 - конец текста,\n5 - переключить автолистание,\n4 - замедлить автолистание,\n6 - ускорить автолистание,\n0 - поиск,\n# и 0 - повторить поиск,\n* и 1..9 - поставить закладку,\n# и 1..9 - перейти на закладку,\n" +
	"вызов - информация,\nправая функциональная клавиша-квыход."
	+"|"
	;
}
