/*
 * Callbacks that open a web page by title and URL, or one of a list of PDF files by its position.
 */
package com.landaza.generic.interfaces;

import java.util.List;

public interface ButtonListener {
    void openWebView(String title, String urlWithoutToken, boolean shouldPass);

    void openPDF(int position, List<String> filePaths);
}
