package com.zalbevia.ryc.utils;

import android.text.TextUtils;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * 把 .docx 转成 HTML 文件（与文档同目录同名 .html），供 WebView 显示
 */
public class WordUtil {

    /** 生成的 HTML 路径，转换失败时为 null */
    public String htmlPath;

    public WordUtil(String docxPath) {
        String path = docxPath.substring(0, docxPath.lastIndexOf('.')) + ".html";
        try (InputStream in = new FileInputStream(docxPath);
             XWPFDocument document = new XWPFDocument(in);
             Writer out = new OutputStreamWriter(new FileOutputStream(path), "UTF-8")) {
            out.write("<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"></head><body>\n");
            for (XWPFParagraph paragraph : document.getParagraphs()) {
                out.write("<p>" + TextUtils.htmlEncode(paragraph.getText()) + "</p>\n");
            }
            out.write("</body></html>\n");
            htmlPath = path;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
