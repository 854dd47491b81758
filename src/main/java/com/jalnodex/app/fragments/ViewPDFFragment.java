/*
 * Downloads a PDF from the address passed through newInstance, writes it to a file in the cache
 * directory, then renders every page into a bitmap and stacks the bitmaps as ImageViews in the
 * pages layout. onCreateView binds pages before it starts the download, so the layout exists when
 * the answer arrives. OkHttp answers on a worker thread, so showPages moves to the UI thread and
 * checks that the fragment is still attached. A failed download or render ends in a network-error
 * toast.
 */
package com.jalnodex.app.fragments;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.jalnodex.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * One PDF document, a quotation or a ticket: fetched from its address into the app's cache and
 * shown page by page with PdfRenderer.
 */
public class ViewPDFFragment extends Fragment {

    /**
     * Bundle key for the address: newInstance writes it and onCreateView reads it.
     */
    private static final String ARG_URL = "url";

    /**
     * Gets one ImageView per page. It is assigned in onCreateView before any callback can use it.
     */
    private LinearLayout pages;

    /**
     * The address goes in the arguments bundle, which the framework restores when it recreates the
     * fragment.
     */
    public static ViewPDFFragment newInstance(String url) {
        ViewPDFFragment fragment = new ViewPDFFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_view_pdf, container, false);
        pages = view.findViewById(R.id.pages);
        // Expects the fragment to come from newInstance, since getArguments() is read without a
        // null check.
        DownloadPDF(getArguments().getString(ARG_URL));
        return view;
    }

    void DownloadPDF(String url) {
        // One cache file per address, so the pages of a pager never share a file.
        final File file = new File(requireContext().getCacheDir(), "pdf-" + Integer.toHexString(url.hashCode()) + ".pdf");
        // The call is asynchronous; both callbacks run off the main thread.
        new OkHttpClient().newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                // A null file tells showPages that the download failed.
                showPages(null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Any status except 200 is a failure, including other 2xx codes.
                if (response.code() != 200) {
                    showPages(null);
                    return;
                }
                // The stream is closed before showPages, so the whole body is on disk before
                // PdfRenderer opens the file.
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(response.body().bytes());
                }
                showPages(file);
            }
        });
    }

    private void showPages(final File file) {
        // Once the fragment is detached there is no activity, and nothing is shown.
        if (getActivity() == null) {
            return;
        }
        // Views and toasts must be touched on the main thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The fragment may have been removed between posting this Runnable and running it.
                if (!isAdded()) {
                    return;
                }
                // Success renders and returns. A null file, or an IOException from rendering,
                // falls through to the toast.
                try {
                    if (file != null) {
                        RenderPages(file);
                        return;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Toast.makeText(getContext(), R.string.network_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void RenderPages(File file) throws IOException {
        // PdfRenderer reads through a file descriptor. Both resources close after the last page.
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(fd)) {
            for (int i = 0; i < renderer.getPageCount(); i++) {
                // PdfRenderer allows one open page at a time, so each page closes before the next
                // one opens.
                try (PdfRenderer.Page page = renderer.openPage(i)) {
                    // The page size in PDF points becomes the bitmap size in pixels. For example,
                    // an A4 page of 595 × 842 takes about 2 MB at 4 bytes per pixel.
                    Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
                    // Areas the page does not paint would stay transparent, so the bitmap starts
                    // white.
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    ImageView image = new ImageView(getContext());
                    // Keeps the page's aspect ratio when the view scales the image to its width.
                    image.setAdjustViewBounds(true);
                    image.setImageBitmap(bitmap);
                    pages.addView(image);
                }
            }
        }
    }
}
