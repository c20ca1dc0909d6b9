/*
 * Wraps the Retrofit ApiService in a lazily built singleton. The private constructor builds a
 * lenient Gson with yyyy-MM-dd dates and an OkHttp client with a logging interceptor, a JSON
 * Content-Type header and 120-second timeouts. Each public method enqueues one asynchronous call
 * with the caller's ModelCallback, so results arrive only through onSuccess or onError. getCredit,
 * searchFiles and getTopFiles read the session hash from UserManager and need a logged-in user.
 */
package cz.dorlevik.fastshare.api.client;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import cz.dorlevik.fastshare.api.ApiService;
import cz.dorlevik.fastshare.api.callback.ModelCallback;
import cz.dorlevik.fastshare.api.client.interceptor.ContentTypeInterceptor;
import cz.dorlevik.fastshare.api.dto.response.AlterSearchResponse;
import cz.dorlevik.fastshare.api.dto.response.PlainResponse;
import cz.dorlevik.fastshare.api.dto.response.ProfileResponse;
import cz.dorlevik.fastshare.api.dto.response.RegisterResponse;
import cz.dorlevik.fastshare.api.dto.response.ResultListResponse;
import cz.dorlevik.fastshare.api.dto.response.SearchResponse;
import cz.dorlevik.fastshare.api.dto.response.UserResponse;
import cz.dorlevik.fastshare.services.account.UserManager;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

public class ApiClient {
	
	private ApiService apiService ;
	
	private static ApiClient instance ;

	
	/**
	 * The outer null check skips the lock once the client exists. The inner check stops two
	 * threads that both saw null from each building a client.
	 */
	public static ApiClient getInstance() {

        if (instance == null) {
            synchronized (ApiClient.class) {
                if (instance == null) {
                    instance = new ApiClient();
                }
            }
        }
        return instance;
	}
	
	
	private ApiClient() {


        // Lenient mode lets Gson accept loosely formed JSON, and the date pattern applies to Date
        // fields in the response types.
        Gson gson = new GsonBuilder().setLenient().setDateFormat("yyyy-MM-dd").create();

        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        // At level NONE the interceptor passes requests through without logging anything.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);


        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(loggingInterceptor)
                .addInterceptor(new ContentTypeInterceptor())
                .connectTimeout(120, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .build();


        // The base URL is read from the "fastshare.api.url" system property, with a built-in
        // default when the property is unset.
        Retrofit retrofit = new Retrofit.Builder()

                .baseUrl(System.getProperty("fastshare.api.url", "https://fastshare.cz/api/"))
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        apiService = retrofit.create(ApiService.class);
	}
	
	
	
	public void login(String username , String password , ModelCallback<RegisterResponse> callback) {
		apiService.login(username, password).enqueue(callback);
	}
	
	
	public void facebookLogin(String facebookid, String username , String email , ModelCallback<RegisterResponse> callback) {
		apiService.facebookLogin(facebookid, username, email).enqueue(callback);
	}
	
	
	public void register(String username , String password , String email , ModelCallback<ProfileResponse> callback) {
		apiService.register(username, password, email).enqueue(callback);
	}
	
	
	public void requestPasswordReset(String email, ModelCallback<PlainResponse> callback) {
		apiService.requestPasswordReset(email).enqueue(callback);
	}

	public void getCredit( ModelCallback<UserResponse> callback) {
		// getUser() is dereferenced directly, so with no logged-in user this throws
		// NullPointerException before any request is sent.
		apiService.getCredit( UserManager.getInstance().getUser().getHash() ).enqueue(callback) ;
	}
	
	public void getFileDetail(long id, ModelCallback<AlterSearchResponse> callback) {
		apiService.getFileDetail(id).enqueue(callback) ;
		
	}
	
	
	public void searchSuggestions(String query , ModelCallback<ResultListResponse> callback) {
		
		// A null or empty query throws synchronously and the callback is never invoked. A
		// whitespace-only query passes this check.
		if ( query == null || query.isEmpty() ) {
			throw new RuntimeException("Search query must be not empty!");
		}
		
		apiService.searchSuggestions(query).enqueue(callback);
		
	}
	
	
	public void searchFiles(String query , int page ,ModelCallback<SearchResponse> callback) {
		
		if ( query == null || query.isEmpty() ) {
			throw new RuntimeException("Search query must be not empty!");
		}
		
		// Requests pages of 30 results and attaches the current user's hash, which has the same
		// logged-in precondition as getCredit.
		apiService.searchFiles(30, page, query, UserManager.getInstance().getUser().getHash()).enqueue(callback);
	}
	
	

	public void getTopFiles(int page , ModelCallback<SearchResponse> callback) {
		// Uses the same page size of 30 and the same user-hash requirement as searchFiles.
		apiService.getTopFiles(30, page, UserManager.getInstance().getUser().getHash()).enqueue(callback);
	}
	

}
