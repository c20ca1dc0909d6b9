/*
 * Narrows ApiCallback to response types extending BaseResponse and adds no behavior.
 */
package cz.dorlevik.fastshare.api.callback;

import cz.dorlevik.fastshare.api.dto.response.BaseResponse;

public abstract class ModelCallback<T extends BaseResponse> extends ApiCallback<T>{

    public ModelCallback(){
        super();
    }
}
