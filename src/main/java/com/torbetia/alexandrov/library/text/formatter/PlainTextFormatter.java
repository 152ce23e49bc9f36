/*
 * Converts a plain-text book file into a SpannableStringBuilder plus a list of navigation marks,
 * then saves the book. format reads the file line by line and sorts each line, in a fixed order of
 * checks, into author line, title, chapter, part, annotation, prologue, numbered heading or body
 * text. Headings add a ContentMark at their start offset, and breaks add a PageMark.
 * combineAuthorsNames and the four heading tests supply those checks from the lowercased author
 * list and the localized heading words loaded in the constructor.
 */
package com.torbetia.alexandrov.library.text.formatter;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.manager.FileManager;
import com.torbetia.alexandrov.library.model.Book;
import com.torbetia.alexandrov.library.model.ContentMark;
import com.torbetia.alexandrov.library.model.PageMark;
import com.torbetia.alexandrov.library.model.TextMarkArray;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.utils.BookUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class PlainTextFormatter extends TextFormatter
{
	private String m_annotationTitle;
	private String m_prologueTitle;
	private String m_chapterTitle;
	private String m_partTitle;

	/**
	 * The heading tests compare these words with lowercased, trimmed lines, so a word holding an
	 * uppercase letter never matches.
	 */
	public PlainTextFormatter()
	{
		Context context = LibraryApplication.getInstance();
		m_annotationTitle = context.getString(R.string.book_text_title_annotation);
		m_prologueTitle = context.getString(R.string.book_text_title_prologue);
		m_chapterTitle = context.getString(R.string.book_text_title_chapter);
		m_partTitle = context.getString(R.string.book_text_title_part);
	}

	@Override
	public boolean format(Book book)
	{
		FileManager fileManager = FileManager.getInstance();
		BookInfo bookInfo = book.getBookInfo();
		// Lowercased so the prefix test below ignores case. With an empty title, every line not
		// taken as an author line matches that test.
		String bookTitle = bookInfo.title.toLowerCase();
		ArrayList<String> authorNames = combineAuthorsNames(book);
		try
		{
			FileInputStream fin = fileManager.openFileInputStream(bookInfo.fileText);
			BufferedReader reader = new BufferedReader(new InputStreamReader(fin, "cp1251"));
			// A non-empty, non-indented start value means the first line is never tested as an
			// author line.
			String previousLine = "something";
			String line;
			String lowerCase;
			SpannableStringBuilder builder = new SpannableStringBuilder();
			TextMarkArray marks = new TextMarkArray();
			boolean isContinue = false;
			while ((line = reader.readLine()) != null)
			{
				lowerCase = line.toLowerCase();
				// Only the line right after an indented or empty one joins its paragraph, so a
				// heading in between ends that paragraph.
				boolean joinsParagraph = isContinue;
				isContinue = false;
				// Author names are looked for only right after an empty or space-indented line.
				// For authors "Ivan Petrov", the line "Petrov Ivan. Stories" after a blank line
				// gets a PageMark at its start and a line of its own.
				if (previousLine.equals("") || previousLine.startsWith(" "))
				{
					boolean isAuthor = false;
					for (String authorName : authorNames)
					{
						if (!TextUtils.isEmpty(authorName) && lowerCase.startsWith(authorName))
						{
							builder.append("\n");
							marks.add(new PageMark(builder.length()));
							builder.append(line);
							builder.append("\n");
							previousLine = line;
							isAuthor = true;
							break;
						}
					}
					if (isAuthor)
					{
						continue;
					}
				}
				if (lowerCase.startsWith(bookTitle))
				{
					builder.append("\n");
					builder.append(line);
					builder.append("\n");
					previousLine = line;
					continue;
				}
				// Chapter is tested before part, annotation and prologue, so a line that starts
				// with more than one heading word takes the first match.
				if (isChapter(lowerCase))
				{
					builder.append("\n");
					marks.add(new ContentMark(line, builder.length()));
					builder.append(line);
					previousLine = line;
					continue;
				}
				// Unlike a chapter, a part ends its line and adds a PageMark after it, so a page
				// break follows the part heading.
				if (isPart(lowerCase))
				{
					builder.append("\n");
					marks.add(new ContentMark(line, builder.length()));
					builder.append(line);
					builder.append("\n");
					marks.add(new PageMark(builder.length()));
					previousLine = line;
					continue;
				}
				if (isAnnotation(lowerCase))
				{
					builder.append("\n");
					marks.add(new PageMark(builder.length()));
					builder.append(line);
					previousLine = line;
					continue;
				}
				if (isPrologue(lowerCase))
				{
					builder.append("\n");
					marks.add(new ContentMark(line, builder.length()));
					builder.append(line);
					previousLine = line;
					continue;
				}
				// Three leading spaces open a new line and set isContinue, so the next plain line
				// is appended with no separator.
				if (line.startsWith("   "))
				{
					builder.append("\n");
					builder.append(line);
					previousLine = line;
					isContinue = true;
					continue;
				}
				if (line.isEmpty())
				{
					// An empty line becomes a newline plus a four-space indent, and the next plain
					// line continues after that indent.
					builder.append("\n    ");
					previousLine = line;
					isContinue = true;
					continue;
				}
				// Matches a single digit followed by a dot. "3. Night" becomes a heading, while
				// "12. Night" fails because its second char is '2'.
				if (line.length() > 1 && Character.isDigit(line.charAt(0)) && (line.charAt(1) == '.'))
				{
					builder.append("\n");
					marks.add(new ContentMark(line, builder.length()));
					builder.append(line);
					previousLine = line;
				}
				else
				{
					if (joinsParagraph)
					{
						builder.append(line);
						previousLine = line;
					}
					else
					{
						builder.append("\n    ");
						builder.append(line);
						previousLine = line;
					}
				}
			}
			reader.close();
			book.setText(builder);
			// Marks are attached only after writeBook reports success. When it returns false, the
			// method returns false with the built text already set on the book.
			if (BookUtils.writeBook(book))
			{
				book.setTextMarks(marks);
				return true;
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// On a read error, both source files are deleted, and each field is cleared only if
			// its delete succeeded.
			if (fileManager.deleteFile(bookInfo.fileCover))
			{
				bookInfo.fileCover = "";
			}
			if (fileManager.deleteFile(bookInfo.fileText))
			{
				bookInfo.fileText = "";
			}
		}
		return false;
	}

	/**
	 * Builds lowercase name forms from the comma-separated authors field: "Ivan Petrov, Anna"
	 * yields "ivan petrov", "petrov ivan" and "anna". Names of three or more words add nothing,
	 * and an empty field yields one empty string, which format skips.
	 */
	private ArrayList<String> combineAuthorsNames(Book book)
	{
		ArrayList<String> combineAuthorsNames = new ArrayList<>();
		String authorsString = book.getBookInfo().authors.toLowerCase();
		String[] authors = authorsString.split(",");
		for (String author : authors)
		{
			String[] names = author.trim().split(" ");
			switch (names.length)
			{
				case 1:
					combineAuthorsNames.add(names[0]);
					break;
				case 2:
					combineAuthorsNames.add(names[0] + " " + names[1]);
					combineAuthorsNames.add(names[1] + " " + names[0]);
					break;
			}
		}
		return combineAuthorsNames;
	}

	private boolean isAnnotation(String line)
	{
		return line.trim().startsWith(m_annotationTitle);
	}

	private boolean isPrologue(String line)
	{
		return line.trim().startsWith(m_prologueTitle);
	}

	private boolean isChapter(String line)
	{
		return line.trim().startsWith(m_chapterTitle);
	}

	private boolean isPart(String line)
	{
		return line.trim().startsWith(m_partTitle);
	}
}
