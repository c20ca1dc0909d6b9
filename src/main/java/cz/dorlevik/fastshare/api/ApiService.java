/*
 * Declares the Retrofit interface for the remote API. Each method issues a GET to the same script,
 * selected by a fixed process query value, and Retrofit appends the @Query arguments. It parses
 * the JSON reply into the given response type. ApiClient is the only caller shown, and it enqueues
 * each Call asynchronously.
 */
package cz.dorlevik.fastshare.api;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

import cz.dorlevik.fastshare.api.dto.response.AlterSearchResponse;
import cz.dorlevik.fastshare.api.dto.response.PlainResponse;
import cz.dorlevik.fastshare.api.dto.response.ProfileResponse;
import cz.dorlevik.fastshare.api.dto.response.RegisterResponse;
import cz.dorlevik.fastshare.api.dto.response.ResultListResponse;
import cz.dorlevik.fastshare.api.dto.response.SearchResponse;
import cz.dorlevik.fastshare.api.dto.response.UserResponse;

public interface ApiService {
	
	
	
	
	/**
	 * The hash carries the logged-in user's session value. ApiClient passes 30 as pagination,
	 * along with the page number.
	 */
	@GET("api_json2.php?process=top")
	Call<SearchResponse> getTopFiles(
			@Query("pagination") int pagination,
			@Query("page") int page,
			@Query("hash") String hash
	) ;
	
	
	@GET("api_json2.php?process=search")
	Call<SearchResponse> searchFiles(
			@Query("pagination") int pagination,
			@Query("page") int page,
			@Query("term") String term,
			@Query("hash") String hash						
	) ;
	
	
	
	
	/**
	 * The file id is the only parameter, and the reply is parsed as an AlterSearchResponse.
	 */
	@GET("api_json2.php?process=search_alter")
	Call<AlterSearchResponse> getFileDetail(@Query("id") long id) ;
	
	
	@GET("api_json2.php?process=password_reset")
	Call<PlainResponse> requestPasswordReset(@Query("email") String email) ;
	
	@GET("api_json2.php?process=login")
	Call<RegisterResponse> login(@Query("login") String login , @Query("password") String password) ;
	
	
	@GET("api_json2.php?process=register")
	Call<ProfileResponse> register(@Query("login") String login , @Query("password") String password , @Query("email") String email) ;
	

	/**
	 * ApiClient rejects a null or empty term before this request is built.
	 */
	@GET("api_json2.php?process=naseptavac")
	Call<ResultListResponse> searchSuggestions(@Query("term") String term) ;
	
	
	/**
	 * The uid value is the Facebook account id passed through from ApiClient.facebookLogin.
	 */
	@GET("api_json2.php?process=fblogin")
	Call<RegisterResponse> facebookLogin(@Query("uid") String uid , @Query("name") String name , @Query("email") String email ) ;
	

	@GET("api_json2.php?process=credit")
	Call<UserResponse> getCredit(@Query("hash") String hash) ;
	
	
	
	
	
	
}
