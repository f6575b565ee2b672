package com.meltevia.nueecore.baseModel

import android.content.Context
import com.meltevia.nueecore.basePresenter.BaseModelPresenter
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import okhttp3.Response
import org.json.JSONException
import java.io.IOException

/**
 * Default handlers do nothing; subclasses override handleResponse and handleError to act on
 * results per url.
 */
open class BaseModel(context: Context?, private val baseViewPresenter: BaseViewPresenter?) : BaseModelPresenter {
    protected var context: Context? = null

    init{
        this.context = context
    }

    @Throws(IOException::class, JSONException::class)
    override fun handleResponse(response: Response, url: String?) {}

    override fun handleError(errorMsg: String?, url: String?) {}

}
