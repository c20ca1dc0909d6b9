package cz.dorlevik.fastshare.api;

import c.b.f;
import c.b.s;
import c.b_2;

import cz.dorlevik.fastshare.api.dto.response.AlterSearchResponse;
import cz.dorlevik.fastshare.api.dto.response.PlainResponse;
import cz.dorlevik.fastshare.api.dto.response.ProfileResponse;
import cz.dorlevik.fastshare.api.dto.response.RegisterResponse;
import cz.dorlevik.fastshare.api.dto.response.ResultListResponse;
import cz.dorlevik.fastshare.api.dto.response.SearchResponse;
import cz.dorlevik.fastshare.api.dto.response.UserResponse;

public interface ApiService {
	
	
	
	
	@f(a = "api_json2.php?process=top")
	b_2<SearchResponse> getTopFiles(
			@s(a = "pagination") int pagination,
			@s(a = "page") int page,
			@s(a = "hash") String hash
	) ;
	
	
	@f(a = "api_json2.php?process=search")
	b_2<SearchResponse> searchFiles(
			@s(a = "pagination") int pagination,
			@s(a = "page") int page,
			@s(a = "term") String term,
			@s(a = "hash") String hash						
	) ;
	
	
	
	
	@f(a = "api_json2.php?process=search_alter")
	b_2<AlterSearchResponse> getFileDetail(@s(a = "id") long id) ;
	
	
	@f(a = "api_json2.php?process=password_reset")
	b_2<PlainResponse> requestPasswordReset(@s(a = "email") String email) ;
	
	@f(a = "api_json2.php?process=login")
	b_2<RegisterResponse> login(@s(a = "login") String login , @s(a = "password") String password) ;
	
	
	@f(a = "api_json2.php?process=register")
	b_2<ProfileResponse> register(@s(a = "login") String login , @s(a = "password") String password , @s(a = "email") String email) ;
	

	@f(a = "api_json2.php?process=naseptavac")
	b_2<ResultListResponse> searchSuggestions(@s(a = "term") String term) ;
	
	
	@f(a = "api_json2.php?process=fblogin")
	b_2<RegisterResponse> facebookLogin(@s(a = "uid") String uid , @s(a = "name") String name , @s(a = "email") String email ) ;
	

	@f(a = "api_json2.php?process=credit")
	b_2<UserResponse> getCredit(@s(a = "hash") String hash) ;
	
	
	
	
	
	
}
