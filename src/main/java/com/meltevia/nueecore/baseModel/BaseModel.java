package com.meltevia.nueecore.baseModel;

import android.content.Context;

import com.meltevia.nueecore.basePresenter.BaseModelPresenter;
import com.meltevia.nueecore.basePresenter.BaseViewPresenter;

import org.json.JSONException;

import java.io.IOException;

import okhttp3.Response;

/**
 * Default handlers do nothing; subclasses override handleResponse and handleError to act on
 * results per url.
 * A Java class, so that subclasses reach the context both as getContext() and as context.
 */
public class BaseModel implements BaseModelPresenter {
    protected Context context;
    private final BaseViewPresenter baseViewPresenter;

    public BaseModel(Context context, BaseViewPresenter baseViewPresenter) {
        this.context = context;
        this.baseViewPresenter = baseViewPresenter;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public void handleResponse(Response response, String url) throws IOException, JSONException {}

    @Override
    public void handleError(String errorMsg, String url) {}

}
