/*
 * Hosts one device web page in a WebView and loads the URL stored in its arguments. While the
 * fragment is attached, load progress from the WebChromeClient goes to the activity's
 * updateLoading. Any load error reveals the layout's error message.
 */
package com.ixterel.airtameapp.fragment.right;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixterel.airtameapp.R;

/**
 * One web page of the device (its url given), reporting the load progress to the activity.
 */
public class ManageTabFragment extends Fragment {

    public interface ManageTabCallback {
        void updateLoading(int progress);
    }

    private ManageTabCallback callback;

    public static ManageTabFragment newInstance(String url) {
        ManageTabFragment fragment = new ManageTabFragment();
        Bundle args = new Bundle();
        args.putString("com.ixterel.airtameapp.url", url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        /* Activities containing this fragment must implement its callbacks. */
        if (!(activity instanceof ManageTabCallback)) {
            throw new IllegalStateException("Activity must implement ManageTabCallback");
        }

        callback = (ManageTabCallback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.manage_tab_fragment, container, false);
        final View errorMessage = view.findViewById(R.id.errorMessage);
        WebView webView = view.findViewById(R.id.webView);
        // Scripts are off by default in a WebView, so they are switched on here.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The message is shown on any load error, and nothing in this class hides it
                // again.
                errorMessage.setVisibility(View.VISIBLE);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The WebView may report progress after onDetach has cleared the callback; such
                // calls are dropped.
                if (callback != null) {
                    callback.updateLoading(newProgress);
                }
            }
        });
        webView.loadUrl(getArguments().getString("com.ixterel.airtameapp.url"));
        return view;
    }

    @Override
    public void onDetach() {
        // Clearing the reference stops the WebView from reporting to an activity that is gone.
        callback = null;
        super.onDetach();
    }

    public void remove() {
        // This uses plain commit, so calling it after the activity has saved its state throws.
        getFragmentManager().beginTransaction().remove(this).commit();
    }
}
