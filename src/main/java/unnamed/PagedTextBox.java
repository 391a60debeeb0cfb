package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 游戏中的文字框（分页）
public final class PagedTextBox
{

	// 左上顶点x坐标
	private int boxLeft;

	// 左上顶点y坐标
	private int boxTop;

	// 宽
	private int boxWidth;

	// 高
	private int boxHeight;

	// 上边距
	private int paddingTop;

	// 左边距
	private int paddingLeft;

	// 文字宽度（最大限制尺寸）
	private int textWidth;

	// 文字区域高度（最大限制尺寸）
	private int textHeight;

	// 文字颜色
	public int textColor;

	// 格式控制符颜色
	private int[] lineColors;

	// 文字字体
	private Font font;

	// 行高
	private int lineHeight;

	// 缩进宽度
	private byte indentWidth = 8;

	// 中文字的宽度
	private byte cjkCharWidth;

	// 分页提示flag
	private boolean showPageIndicator = true;

	public final void setShowPageIndicator(boolean isShowPageIndi)
	{
		showPageIndicator = isShowPageIndi;

		if (showPageIndicator == true)
		{
			linesPerPage = (int) ((textHeight - 5) / lineHeight);
		}
		else
		{
			linesPerPage = (int) (textHeight / lineHeight);
		}

	}

	// 提示图片
	public static Image moreIcon;

	// 总计行数
	public int lineCount = 0;

	// 分页数（0为不分页）
	public int pageBreakCount = 0;

	// 一页有几行
	public int linesPerPage = 0;

	// 当前页号
	public int currentPage = 0;

	// token arrays
	private String[] tokens;

	// 缓存页的起始位置
	private int[] pageStarts;

	// 提示图标的动画
	public int animFrame;

	public PagedTextBox()
	{
	}

	// 设置参数
	public PagedTextBox(int left, int top, int width, int height)
	{

		// 左上顶点坐标
		boxLeft = left;
		boxTop = top;

		// 宽，高
		boxWidth = width;
		boxHeight = height;

		// 加载字体，计算字体信息
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

		lineHeight = font.getHeight();

		// 以汉字“一”的宽度作为中文字宽度
		cjkCharWidth = (byte) font.charWidth('\u4E00');

		// 设定上方和左方空白
		paddingTop = 5;
		paddingLeft = 5;

		// 计算文字区域尺寸
		textWidth = boxWidth - (paddingLeft * 2);
		textHeight = boxHeight - (paddingTop * 2);

		// 根据文字和区域尺寸计算出每一页行数
		// 减去提示图片区域
		if (showPageIndicator == true)
		{
			linesPerPage = (int) ((textHeight - 5) / lineHeight);
		}
		else
		{
			linesPerPage = (int) (textHeight / lineHeight);
		}

		lineColors = new int[] { 0xff0000, 0x00ff00, 0x0000ff };
	}

	public final void setText(String text)
	{
		// 根据文字和区域尺寸计算出每一页行数
		// 减去提示图片区域
		if (showPageIndicator == true)
		{
			linesPerPage = (int) ((textHeight - 5) / lineHeight);
		}
		else
		{
			linesPerPage = (int) (textHeight / lineHeight);
		}

		// 清0
		animFrame = 0;
		currentPage = 0;
		lineCount = 0;
		pageBreakCount = 0;

		// 建立一个行列
		Vector allLines = new Vector();

		// 参杂控制字符建立页位置行列
		Vector vCaret = new Vector();
		vCaret.addElement(new Integer(0));

		int lineIndex = 0; // 初始化 当前顶行
		int currentWidth = 0; // 初始化 文字总宽度
		int charWidth = 0; // 初始化 要加的字的字宽

		// 初始化 行Buffer
		StringBuffer lineBuf = new StringBuffer();
		for (int i = 0; i < text.length(); i++)
		{
			char ch = text.charAt(i);

			switch (ch)
			{

				/*
				 * 脚本指令
				 */
				case '\u0001':
					// 换色
					allLines.addElement(lineBuf);
					lineBuf = new StringBuffer();
					allLines.addElement("1");
					continue;
				case '\u0002':
					// 换色
					allLines.addElement(lineBuf);
					lineBuf = new StringBuffer();
					allLines.addElement("2");
					continue;
				case '\u0003':
					// 换色
					allLines.addElement(lineBuf);
					lineBuf = new StringBuffer();
					allLines.addElement("3");
					continue;

				case '\t':
					// 高亮
					allLines.addElement(lineBuf);
					lineBuf = new StringBuffer();
					allLines.addElement("◎");
					continue;

				case '\n':// 换行
					lineCount++;
					lineIndex++;
					allLines.addElement(lineBuf);
					lineBuf = new StringBuffer();
					allLines.addElement("n");
					currentWidth = 0;
					if (lineIndex >= linesPerPage)
					{
						lineIndex = 0;
						vCaret.addElement(new Integer(allLines.size()));
						pageBreakCount++;

						int endMark = ((Integer) vCaret.elementAt(vCaret.size() - 2)).intValue();
						int currentMark = allLines.size() - 1;
						switch (findMarker(currentMark, allLines, endMark))
						{
							case '1':
								allLines.addElement("1");
								break;
							case '2':
								allLines.addElement("2");
								break;
							case '3':
								allLines.addElement("3");
								break;
						}
					}
					continue;
				case '\\':// 特殊字符
					switch (i + 1 < text.length() ? text.charAt(++i) : ch)
					{
						case 'n':
						case '|':
							// 要换行了,先把临时行中的字符串丢进数组中。
							lineCount++;
							lineIndex++;
							allLines.addElement(lineBuf);
							lineBuf = new StringBuffer();
							allLines.addElement("n");
							currentWidth = 0;
							if (lineIndex >= linesPerPage)
							{
								lineIndex = 0;
								vCaret.addElement(new Integer(allLines.size()));
								pageBreakCount++;

								int endMark = ((Integer) vCaret.elementAt(vCaret.size() - 2)).intValue();
								int currentMark = allLines.size() - 1;
								switch (findMarker(currentMark, allLines, endMark))
								{
									case '1':
										allLines.addElement("1");
										break;
									case '2':
										allLines.addElement("2");
										break;
									case '3':
										allLines.addElement("3");
										break;
								}
							}
							continue;

						case 't':
							// 高亮
							allLines.addElement(lineBuf);
							lineBuf = new StringBuffer();
							allLines.addElement("◎");
							continue;

						// 换色
						case '1':
							allLines.addElement(lineBuf);
							lineBuf = new StringBuffer();
							allLines.addElement("1");
							continue;
						case '2':
							allLines.addElement(lineBuf);
							lineBuf = new StringBuffer();
							allLines.addElement("2");
							continue;
						case '3':
							allLines.addElement(lineBuf);
							lineBuf = new StringBuffer();
							allLines.addElement("3");
							continue;

						default:
						{
							break;
						}

					}
					// 未知的转义：反斜杠作为普通字符处理，其后的字符被跳过
					break;

			}

			charWidth = font.charWidth(ch);
			if (currentWidth + charWidth <= textWidth)
			{
				lineBuf.append(ch);
				currentWidth += charWidth;
			}
			else
			{
				// 过一个字的宽度了，要换行
				// 行数+1
				lineCount++;
				// 行下标 +1，用于换页
				lineIndex++;
				allLines.addElement(lineBuf);

				currentWidth = charWidth;
				lineBuf = new StringBuffer((new StringBuffer()).append(ch).toString());

				allLines.addElement("n");
				if (lineIndex >= linesPerPage)
				{
					lineIndex = 0;
					vCaret.addElement(new Integer(allLines.size()));
					pageBreakCount++;

					int endMark = ((Integer) vCaret.elementAt(vCaret.size() - 2)).intValue();
					int currentMark = allLines.size() - 1;
					switch (findMarker(currentMark, allLines, endMark))
					{
						case '1':
							allLines.addElement("1");
							break;
						case '2':
							allLines.addElement("2");
							break;
						case '3':
							allLines.addElement("3");
							break;
					}
				}

			}
		}

		if (lineBuf.length() > 0 || allLines.size() > 0)
		{
			allLines.addElement(lineBuf);
		}

		// 投下原始文本
		int allLinesSize = allLines.size();
		tokens = new java.lang.String[allLinesSize];
		for (int i = 0; i < allLinesSize; i++)
		{
			tokens[i] = allLines.elementAt(i).toString();
		}
		// 投下控制字行列
		allLinesSize = vCaret.size();
		pageStarts = new int[allLinesSize];
		for (int i = 0; i < allLinesSize; i++)
		{
			pageStarts[i] = ((Integer) vCaret.elementAt(i)).intValue();
		}

		currentPage = 0;
	}

	// 向前检索本页内最近的控制符
	private static int findMarker(int currentPos, Vector allLines, int startMark)
	{
		if (currentPos < startMark)
		{
			return -1;
		}

		Object seek = null;
		seek = allLines.elementAt(currentPos).toString();
		if (seek.equals("1"))
		{
			return '1';
		}
		else if (seek.equals("2"))
		{
			return '2';
		}
		else if (seek.equals("3"))
		{
			return '3';
		}
		else if (seek.equals("◎"))
		{
			return '◎';
		}
		else
		{
			return findMarker(currentPos - 1, allLines, startMark);
		}

	}

	public final void drawPage(Graphics g)
	{

		if (tokens == null)
		{
			throw new Error("TextBox error! text is null! 文本为空");
		}

		g.setClip(boxLeft, boxTop, boxWidth, boxHeight);

		// 初始化字色
		g.setColor(textColor);

		// 初始化字形
		g.setFont(font);

		int i = pageStarts[currentPage];

		// 加亮状态被置位
		int markState = 0;
		// 当前行
		int lineIndex = 0;
		// 终止下标
		int nextIndex = 0;

		// 有分页
		if (pageBreakCount > 0)
		{
			if (currentPage < pageBreakCount)
			{
				// 终止下标
				nextIndex = pageStarts[currentPage + 1] - 1;
			}
			else
			{
				nextIndex = tokens.length;
			}
		}
		else
		{
			// 通常的没有换页的文章
			nextIndex = tokens.length;
		}
		boolean suspendState = false;
		int textY = boxTop + paddingTop;
		int textX = boxLeft + paddingLeft;
		int originTextX = textX;
		// 是否按控制符后的位置绘制
		boolean haveToIndent = false;
		while (i < nextIndex)
		{
			// 单字符的token可能是控制符
			switch (tokens[i].length())
			{
				case 1:
					switch (tokens[i].charAt(0))
					{

						// 脚本指令
						case '1':
							if (i == pageStarts[currentPage] + 1)
							{
								markState = 1;
							}
							g.setColor(lineColors[0]);

							if (fitsOnLine(tokens[i - 1]) && fitsOnLine(tokens[i + 1]))
							{
								haveToIndent = true;
								textX = measureLineX(i);
							}
							i++;
							continue;

						case '2':
							if (i == pageStarts[currentPage] + 1)
							{
								markState = 1;
							}
							g.setColor(lineColors[1]);

							if (fitsOnLine(tokens[i - 1]) && fitsOnLine(tokens[i + 1]))
							{
								haveToIndent = true;
								textX = measureLineX(i);
							}
							i++;
							continue;

						case '3':
							if (i == pageStarts[currentPage] + 1)
							{
								markState = 1;
							}
							g.setColor(lineColors[2]);

							if (fitsOnLine(tokens[i - 1]) && fitsOnLine(tokens[i + 1]))
							{
								haveToIndent = true;
								textX = measureLineX(i);
							}
							i++;
							continue;

						case '◎':
							// 恢复默认字色
							g.setColor(textColor);
							if (fitsOnLine(tokens[i - 1]))
							{
								haveToIndent = true;
								textX = measureLineX(i);
								if (markState == 1)
								{
									markState = 2;
								}
							}
							i++;
							continue;

						case 'p':
							i++;
							suspendState = true;
							// 改页！
							continue;

						case 'n':
							markState = 0;
							i++;
							textY += lineHeight;
							continue;

					}
					break;

			}

			if (suspendState)
			{
				break;
			}

			// 绘制文字部分
			if (haveToIndent)
			{
				// 非高亮状态时左移缩进宽度，但不超过左边界
				if (markState != 2)
				{
					if (textX - indentWidth > originTextX)
					{
						textX -= indentWidth;
					}
				}

				g.drawString(tokens[i], textX, textY, 0);

				haveToIndent = false;
			}
			else
			{
				// 单纯文字
				g.drawString(tokens[i], originTextX, textY, 0);
			}
			i++;
		}

		// 显示页码
		if (showPageIndicator)
		{
			if (pageBreakCount > 0)
			{
				g.setColor(textColor);
				String cue = new String(
						(new StringBuffer()).append("←").append(currentPage + 1).append("/").append(pageBreakCount + 1).append("→").toString());
				int labalPos = font.stringWidth(cue);
				// 页码显示在框底部的中间
				g.drawString(cue, boxLeft + (boxWidth - labalPos >> 1), (boxTop - lineHeight) + boxHeight, 0);
			}
		}
		else
		{
			// 显示提示图标
			if (moreIcon != null)
			{

				animFrame++;
				// 每9帧上移一次，形成跳动效果
				if (animFrame % 9 == 0)
				{
					g.drawImage(moreIcon, (boxLeft + boxWidth) - 10, ((boxTop - 8) + boxHeight) - 0, 0);
				}
				else
				{
					g.drawImage(moreIcon, (boxLeft + boxWidth) - 10, ((boxTop - 10) + boxHeight) - 0, 0);
				}
			}
		}
	}

	private boolean fitsOnLine(String buf)
	{

		if (buf.length() == 1 && buf.equals("n"))
		{
			return false;
		}

		int width = font.stringWidth(buf);
		if (width >= textWidth - cjkCharWidth)
		{
			return false;
		}

		return true;

	}

	private int measureLineX(int currentPos)
	{
		int i = findLineStart(currentPos - 1);
		int startX = boxLeft + paddingLeft;
		int x = startX;
		for (; i < currentPos + 1; i++)
		{
			// 控制符和换行符不占宽度
			if (tokens[i].equals("1") || tokens[i].equals("2") || tokens[i].equals("3") || tokens[i].equals("◎") || tokens[i].equals("n"))
			{
				continue;
			}
			x += font.stringWidth(tokens[i]);
		}

		return x;
	}

	private int findLineStart(int currentPos)
	{
		if (currentPos < 0)
		{
			return 0;
		}
		else if (tokens[currentPos].equals("n"))
		{
			return currentPos;
		}
		else
		{
			return findLineStart(currentPos - 1);
		}
	}

	public final boolean nextPage()
	{
		// 向后一页

		currentPage++;
		if (currentPage >= pageBreakCount)
		{
			currentPage = pageBreakCount;
			// 已显示 最后 一 页
			// 所以，停止翻
			return false;
		}
		return true;
	}

	public final void prevPage()
	{
		currentPage--;
		if (currentPage < 0)
		{
			currentPage = 0;
		}
	}

}
