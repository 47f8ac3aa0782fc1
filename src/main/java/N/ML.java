/*
 * The MIDlet that runs the book reader. On first start it fills the chapter list by reading titles
 * of resources "/1", "/2", … through the BookCanvas, and puts a splash screen in front if one can
 * be loaded. commandAction routes every command; screens other than the chapter list are told
 * apart by comparing their title reference with the strings used to create them. The settings form
 * reads and writes static fields of Settings. pauseApp and destroyApp stop the reader, and
 * startApp restarts it when the screen being resumed sits over the book.
 */
package N;

import java.util.Calendar;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
* некая головная реализация
* основанная на <i>javax.microedition.midlet.MIDlet</i>
*/
public class ML extends MIDlet
implements CommandListener
{
	public final boolean isColor = true;
	public final boolean isLight = false;
	public final boolean bPr = true;
	public final boolean bRg = true;
	public final boolean bRu = true;

	//
	// экран чтения книги
	private BookCanvas reader = new BookCanvas(this);
	// строка поиска, строка-префикс и строка-суффикс для диалога "о программе"
	// и пустая строка для очистки поля поиска
	private String searchText, aboutPrefix = "Программа зарегистрирована для ", aboutSuffix = "", strEmpty = "";
	public String strDoRegister = "";

	//
	// ссылка на экран дисплея
	private Display display = Display.getDisplay(this);

	//
	// общие, но информационные строки
	public String
			strProtected = "Книга повреждена\n\n",
			strLoading = "подготовка...",
			strNotFound = "Текст не найден";

	//
	// формы для меню и команды для форм
	public final List ChapterList = new List("Список глав", Choice.IMPLICIT);
	private final Command
			cmdSelect = new Command("Читать", Command.SCREEN, 1),
			cmdSettings = new Command("Настройки", Command.SCREEN, 2),
			cmdInfo = new Command("Помощь", Command.SCREEN, 3),
			cmdAbout = new Command("O программе", Command.SCREEN, 4),
			cmdExit = new Command("Выход", Command.BACK, 1);

	//
	// команды для меню поиска и возврата из форм
	private final Command
			cmdSearchOk = new Command("Поиск", Command.OK, 1),
			cmdBack = new Command("Назад", Command.BACK, 1);

	//
	// переменные для меню инфо
	//  название и описание полей
	private String strInfoTitle = "Информация";
	private String[] info = {"Время", "Текущая строка", "Всего строк"};

	//
	// текст в формочке-руководстве
	private String strHelp =
		"2, 8 - строка вверх, вниз\n3, 9 - страница вверх, вниз\n1 - в начало, 7 - в конец\n" +
		"5 - автопрокрутка, 4, 6 - медленнее, быстрее\n* и цифра - поставить закладку\n# и цифра - перейти к закладке\n" +
		"0 - поиск (%50 - середина, #20 - строка 20)\nзелёная трубка - информация\n" +
		"правая софт-клавиша - список глав\nкрасная трубка - выход";

	//
	// переменные для меню настроек: заголовки и варианты
	private String strFontTitle = "Шрифт";
	private String[] fontNames = {"свой", "мелкий", "средний", "крупный"};
	private String strFlagsTitle = "Автопрокрутка";
	private String[] flagNames = {"с подсветкой", "всегда свет", "с вибрацией"};
	private String strSplitTitle = "Перенос";
	private String[] splitNames = {"по словам", "по слогам"};
	private String strBackColor = "Цвет фона";
	private String strLightLevel = "Яркость подсветки";

	//
	// общий callback на события MIDlet
	public void startApp()
	{
		// A null current screen means a first start; otherwise the screen shown before the pause
		// is reused.
		Displayable screen = display.getCurrent();
		if (screen == null)
		{
			boolean append = false;
			// Titles are read until the first exception, so chapters must be numbered without gaps
			// from 1, and at most 100 are listed.
			for (int i = 1; i <= 100; i++)
				try
				{
					ChapterList.append(reader.ReadTitle("/" + Integer.toString(i)), null);
					// The read command is added once, and only if at least one title loaded.
					if (!append)
					{
						ChapterList.addCommand(cmdSelect);
						append = true;
					}
				} catch (Exception e)
				{
					break;
				}
			ChapterList.addCommand(cmdExit);
			ChapterList.addCommand(cmdSettings);
			ChapterList.addCommand(cmdInfo);
			ChapterList.addCommand(cmdAbout);
			ChapterList.setCommandListener(this);
			// Selecting reader.chapter is skipped on an empty list, where any index would be out
			// of range.
			if (append) ChapterList.setSelectedIndex(reader.chapter, true);
			screen = ChapterList;
			try
			{
				// Any failure to load or build the splash is swallowed, so the chapter list is
				// shown directly.
				Canvas splash =
					 (Canvas)Class.forName("N.Splash").newInstance();
				// заставка получает MIDlet и следующий экран через equals()
				splash.equals(this);
				splash.equals(ChapterList);
				screen = splash;
			} catch (Exception e)
			{ }
		}
		// после паузы (pauseApp) книгу надо загрузить заново, и под поиском, инфо или сообщением
		if (screen == reader || screen instanceof TextBox || screen instanceof Alert
			|| screen.getTitle() == strInfoTitle) reader.start();
		// On resume this restores whichever screen was current, so search, info or alerts reappear
		// over a restarted reader.
		display.setCurrent(screen);
	}
	public void pauseApp()
	{
		reader.stop();
	}
	public void destroyApp(boolean Unconditional)
	{
		reader.stop();
	}

	//
	// завершение работы MIDlet по команде
	void exitRequested()
	{
		// The reader is stopped before the MIDlet reports it is destroyed.
		destroyApp(false);
		notifyDestroyed();
	}

	//
	// общий callback на события команд
	public void commandAction(Command command, Displayable screen)
	{
		if (screen == ChapterList)
		{
			// список глав:
			//    > выбор (чтение)
			//    > выход
			//    > справка и "о программе"
			//    > настройки
			if (command == cmdSelect || command == List.SELECT_COMMAND)
			{
				display.setCurrent(reader);
				// List indexes are zero-based and resources one-based: index 0 opens "/1".
				reader.ShowBook("/" + Integer.toString(ChapterList.getSelectedIndex() + 1));
			} else if (command == cmdExit) exitRequested();
			else if (command == cmdInfo || command == cmdAbout)
			{
				Form about = new Form(command.getLabel());
				if (command == cmdAbout) about.append(aboutPrefix + Settings.defaultAuthor.trim() + aboutSuffix);
				else about.append(strHelp);
				display.setCurrent(about);
				about.addCommand(cmdBack);
				about.setCommandListener(this);
			}
			else if (command == cmdSettings)
			{
				Form settings = new Form(command.getLabel());
				ChoiceGroup fonts = new ChoiceGroup(strFontTitle, Choice.EXCLUSIVE, fontNames, null);
				settings.append(fonts);
				fonts.setSelectedIndex(Settings.fontSize, true);
				ChoiceGroup flags = new ChoiceGroup(strFlagsTitle, Choice.MULTIPLE, flagNames, null);
				settings.append(flags);
				// lightMode is a bit set: bit 1 is the first checkbox and bit 2 the second, so a
				// value of 3 checks both.
				flags.setSelectedIndex(0, (Settings.lightMode & 1) != 0);
				flags.setSelectedIndex(1, (Settings.lightMode & 2) != 0);
				flags.setSelectedIndex(2, Settings.vibrate != 0);
				ChoiceGroup split = new ChoiceGroup(strSplitTitle, Choice.EXCLUSIVE, splitNames, null);
				settings.append(split);
				split.setSelectedIndex(Settings.smartWrap, true);
				// цвет фона в шестнадцатеричном виде
				settings.append(new TextField(strBackColor, Integer.toHexString(Settings.background).toUpperCase(), 6, TextField.EMAILADDR));
				settings.append(new TextField(strLightLevel, Integer.toString(Settings.lightLevel), 3, TextField.NUMERIC));
				display.setCurrent(settings);
				settings.addCommand(cmdBack);
				settings.setCommandListener(this);
			}
		}
		else
		{
			// прочие экраны различаются по заголовку
			if (screen.getTitle() == cmdSearchOk.getLabel())
			{
				// ок и назад
				if (command == cmdSearchOk)
				{
					// The query is kept for the next search dialog, while this box is cleared.
					searchText = ((TextBox)screen).getString();
					((TextBox)screen).setString(strEmpty);
				}
				display.setCurrent(reader);
				// Cancel and an empty query both return to the book without searching.
				if (command == cmdSearchOk && searchText.length() > 0)
					reader.findText(searchText);
			}
			else if (command == cmdBack)
			{
				// назад
				if (screen.getTitle() == strInfoTitle)
					display.setCurrent(reader);
				else
				{
					// The settings form's title is the label of cmdSettings, so the identity
					// comparison matches only that form.
					if (screen.getTitle() == cmdSettings.getLabel())
					{
						// Items 0 to 4 follow the order of the appends in the settings branch;
						// reordering those appends breaks these casts.
						Form settings = (Form)screen;
						// опции
						Settings.fontSize = (byte)((ChoiceGroup)settings.get(0)).getSelectedIndex();
						ChoiceGroup flags = (ChoiceGroup)settings.get(1);
						// For example, both lighting boxes checked gives 1 + 2 = 3.
						Settings.lightMode = (byte)(
							(flags.isSelected(0) ? 1 : 0) +
							(flags.isSelected(1) ? 2 : 0));
						Settings.vibrate = (byte)(flags.isSelected(2) ? 1 : 0);
						Settings.smartWrap = (byte)((ChoiceGroup)settings.get(2)).getSelectedIndex();
						// цвет фона
						try
						{
							// Text that does not parse as hex leaves the previous background;
							// "FF8000" gives 0xFF8000.
							Settings.background = Integer.parseInt(((TextField)settings.get(3)).getString(), 16);
						} catch (NumberFormatException e)
						{ }
						try
						{
							// The byte cast wraps values above 127, so an entry of 200 is stored
							// as -56; non-numeric text keeps the old level.
							Settings.lightLevel = (byte)Integer.parseInt(((TextField)settings.get(4)).getString());
						} catch (NumberFormatException e)
						{ }
					}
					// Back from help, about or settings returns to the chapter list.
					display.setCurrent(ChapterList);
				}
			}
		}
	}

	//
	// поиск текста
	public void searchDialog()
	{
		// The title is the search label, which is how commandAction recognizes this box; the
		// previous query is prefilled, up to 100 characters.
		Screen searchScreen = new TextBox(cmdSearchOk.getLabel(), searchText, 100, TextField.ANY);
		display.setCurrent(searchScreen);
		searchScreen.addCommand(cmdSearchOk);
		searchScreen.addCommand(cmdBack);
		searchScreen.setCommandListener(this);
	}

	/**
	 * Moves to the next chapter if one exists; on the last chapter nothing happens.
	 */
	public void Next()
	{
		int idx = ChapterList.getSelectedIndex() + 1;
		if (idx < ChapterList.size())
		{
			// The reader is stopped before a different chapter is loaded into it.
			reader.stop();
			ChapterList.setSelectedIndex(idx, true);
			// idx is the new zero-based list index, so the resource number is idx + 1.
			reader.ShowBook("/" + Integer.toString(idx + 1));
		}
	}
	public void InfoDialog(int line, int lineCount, int textLength, char scrollDelay)
	{
		// This title makes Back return to the reader, and makes startApp restart the reader if the
		// app is paused on this screen.
		Form InfoScreen = new Form(strInfoTitle);
		Calendar now = Calendar.getInstance();
		// Minutes since midnight are split back into hours and two minute digits, so 9:05 prints
		// as "9:05", not "9:5".
		long minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		InfoScreen.append(
			info[0] + ": " + (minutes / 60) + ":" + (minutes % 60 / 10) + (minutes % 60 % 10) + "\n" +
			info[1] + ":\n  " + line + " (" + (lineCount > 1 ? line * 100 / (lineCount - 1) : 0) + "%)\n" +
			info[2] + ":\n  " + lineCount + " (" + textLength + " симв.)\n" + strFlagsTitle + ":\n  " + (int)scrollDelay + " мс");
		display.setCurrent(InfoScreen);
		InfoScreen.addCommand(cmdBack);
		InfoScreen.setCommandListener(this);
	}
}
// EOF
