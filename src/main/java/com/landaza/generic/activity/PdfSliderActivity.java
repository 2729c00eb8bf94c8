/*
 * Shows PDF files, passed as a list of paths in the intent, one per ViewPager page, and opens at
 * the intent's position or at 0. Each page is an ImageView whose bitmap is rendered from the
 * file's first page when the pager instantiates it, and it is removed from the container when
 * destroyed. render closes the descriptor, the renderer and the page through try-with-resources.
 */
package com.landaza.generic.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.landaza.generic.R;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Pages through the downloaded tickets, one PDF a page, starting at the one that was tapped.
 */
public class PdfSliderActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_slider);
        // The list is read once and captured by the adapter, so getCount and instantiateItem
        // always see the same paths.
        final List<String> filePaths = getIntent().getStringArrayListExtra("Intent.filePaths");
        ViewPager pager = findViewById(R.id.pdf_pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return filePaths.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                // instantiateItem returns the ImageView itself as the key, so a view matches only
                // its own object.
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                ImageView page = new ImageView(PdfSliderActivity.this);
                // A file that can't be rendered gives a null bitmap, leaving that page blank
                // instead of failing the pager.
                page.setImageBitmap(render(new File(filePaths.get(position))));
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }
        });
        pager.setCurrentItem(getIntent().getIntExtra("Intent.position", 0));
    }

    /**
     * The ticket's first page on white, at twice its size in points; null when it can't be read.
     */
    private static Bitmap render(File file) {
        try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(descriptor);
             PdfRenderer.Page page = renderer.openPage(0)) {
            // Page sizes are in points, so a 595 by 842 point page gives a 1190 by 1684 pixel
            // bitmap.
            Bitmap bitmap = Bitmap.createBitmap(page.getWidth() * 2, page.getHeight() * 2, Bitmap.Config.ARGB_8888);
            // A new bitmap starts transparent, so the white fill gives a background wherever the
            // PDF draws nothing.
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            return bitmap;
        } catch (IOException | RuntimeException e) {
            Log.i("PDF", "Can't render " + file + ": " + e);
            return null;
        }
    }
}
