package com.syvitix.instgramphotodownloader_reposterforinstgram.retrofit;

import com.syvitix.instgramphotodownloader_reposterforinstgram.model.InstaItem;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

/**
 * Both calls ask the whole address they are given: the copied link, then the redirect's target.
 */
public interface ApiService {

    @GET
    Call<InstaItem> getMyJSON(@Url String url);

    @GET
    Call<InstaItem> getFinalUrl(@Url String url);
}
