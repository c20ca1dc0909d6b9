package cz.dorlevik.fastshare.api.client;

import c.m;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import cz.dorlevik.fastshare.api.ApiService;
import cz.dorlevik.fastshare.api.callback.ModelCallback;
import cz.dorlevik.fastshare.api.client.interceptor.ContentTypeInterceptor;
import cz.dorlevik.fastshare.api.client.interceptor.LoggingInterceptor;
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

public class ApiClient {
	
	private ApiService apiService ;
	
	private static ApiClient instance ;

	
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


        Gson gson = new GsonBuilder().a().setDateFormat("yyyy-MM-dd").b();

        LoggingInterceptor loggingInterceptor = new LoggingInterceptor();
        loggingInterceptor.setLevel(LoggingInterceptor.Level.BODY);


        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .a(loggingInterceptor)
                .a(new ContentTypeInterceptor())
                .a(120, TimeUnit.SECONDS)
                .b(120, TimeUnit.SECONDS)
                .c(120, TimeUnit.SECONDS)
                .a();


        m retrofit = new m.a_2()

                .a("https://fastshare.cz/api/")
                .a(okHttpClient)
                .a(c.a.a.a_2.a(gson))
                .a();

        apiService = retrofit.a(ApiService.class);
	}
	
	
	
	public void login(String username , String password , ModelCallback<RegisterResponse> callback) {
		apiService.login(username, password).a(callback);
	}
	
	
	public void facebookLogin(String facebookid, String username , String email , ModelCallback<RegisterResponse> callback) {
		apiService.facebookLogin(facebookid, username, email).a(callback);
	}
	
	
	public void register(String username , String password , String email , ModelCallback<ProfileResponse> callback) {
		apiService.register(username, password, email).a(callback);
	}
	
	
	public void requestPasswordReset(String email, ModelCallback<PlainResponse> callback) {
		apiService.requestPasswordReset(email).a(callback);
	}

	public void getCredit( ModelCallback<UserResponse> callback) {
		apiService.getCredit( UserManager.getInstance().getUser().getHash() ).a(callback) ;
	}
	
	public void getFileDetail(long id, ModelCallback<AlterSearchResponse> callback) {
		apiService.getFileDetail(id).a(callback) ;
		
	}
	
	
	public void searchSuggestions(String query , ModelCallback<ResultListResponse> callback) {
		
		if ( query == null || query.isEmpty() ) {
			throw new RuntimeException("Search query must be not empty!");
		}
		
		apiService.searchSuggestions(query).a(callback);
		
	}
	
	
	public void searchFiles(String query , int page ,ModelCallback<SearchResponse> callback) {
		
		if ( query == null || query.isEmpty() ) {
			throw new RuntimeException("Search query must be not empty!");
		}
		
		apiService.searchFiles(30, page, query, UserManager.getInstance().getUser().getHash()).a(callback);
	}
	
	

	public void getTopFiles(int page , ModelCallback<SearchResponse> callback) {
		apiService.getTopFiles(30, page, UserManager.getInstance().getUser().getHash()).a(callback);
	}
	

}
