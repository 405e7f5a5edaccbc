/*
 * Declares the backend's REST endpoints as a Retrofit interface, and Retrofit builds the
 * implementation that sends each HTTP request. Each method's annotation gives the verb and path.
 * @Path arguments fill the matching {placeholder}, @Query arguments become query-string
 * parameters, and @Body objects are serialized by the configured converter as the request body. No
 * method returns a value: the parsed response or the failure reaches the caller only through the
 * Callback, after the call has returned.
 */
package com.lorbelix.lorbelix_android.services;

import com.google.gson.JsonObject;
import com.lorbelix.lorbelix_android.models.BaseResponse;
import com.lorbelix.lorbelix_android.models.ClassScheduleResponse;
import com.lorbelix.lorbelix_android.models.CreateAccountPayload;
import com.lorbelix.lorbelix_android.models.DownloadInfo;
import com.lorbelix.lorbelix_android.models.EmptyBody;
import com.lorbelix.lorbelix_android.models.FBLoginPayload;
import com.lorbelix.lorbelix_android.models.FeedbackPayload;
import com.lorbelix.lorbelix_android.models.History;
import com.lorbelix.lorbelix_android.models.Instructor;
import com.lorbelix.lorbelix_android.models.Lesson;
import com.lorbelix.lorbelix_android.models.LessonCategory;
import com.lorbelix.lorbelix_android.models.LessonCollection;
import com.lorbelix.lorbelix_android.models.LoginPayload;
import com.lorbelix.lorbelix_android.models.LoginResponse;
import com.lorbelix.lorbelix_android.models.Profile;
import com.lorbelix.lorbelix_android.models.PromoCodePayload;
import com.lorbelix.lorbelix_android.models.PromoCodeResponse;
import com.lorbelix.lorbelix_android.models.ReceiptPayload;
import com.lorbelix.lorbelix_android.models.Recommendation;
import com.lorbelix.lorbelix_android.models.RecommendationPayload;
import com.lorbelix.lorbelix_android.models.ResetPasswordPayload;
import com.lorbelix.lorbelix_android.models.ScheduleLessonPayload;
import com.lorbelix.lorbelix_android.models.TokBoxSession;

import java.util.List;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

public interface BackendService {
  @POST("/api/login")
  void login(@Body LoginPayload payload, Callback<LoginResponse> callback);
  @POST("/api/fbsignup")
  void facebookLogin(@Body FBLoginPayload payload, Callback<LoginResponse> callback);
  @POST("/api/signup")
  void createAccount(@Body CreateAccountPayload payload, Callback<LoginResponse> callback);

  /**
   * Both flags are sent as plain integers, so a call with 1 and 0 requests
   * /api/lessons?upcoming=1&favorites=0; the server decides what the values mean.
   */
  @GET("/api/lessons")
  void getLessons(
    @Query("upcoming") int includeUpcoming,
    @Query("favorites") int includeFavorites,
    Callback<List<Lesson>> callback);

  @GET("/api/lessons/{lessonId}")
  void getLesson(@Path("lessonId") long lessonId, Callback<Lesson> callback);

  @GET("/api/history")
  void getHistory(Callback<History> callback);

  @POST("/api/recommendations")
  void postRecommendation(@Body RecommendationPayload payload, Callback<Recommendation> callback);

  @GET("/api/me")
  void getProfile(Callback<Profile> callback);

  /**
   * The collection id goes into the path and the count into the query, so ids 7 and 10 request
   * /api/collections/7?lessoncount=10.
   */
  @GET("/api/collections/{collectionId}")
  void getCollection(
    @Path("collectionId") long collectionId,
    @Query("lessoncount") int lessoncount,
    Callback<LessonCollection> callback);

  @GET("/api/collections")
  void getCollections(
    @Query("tag") String tag,
    @Query("lang") String lang,
    Callback<List<LessonCollection>> callback);

  @GET("/api/categorylist")
  void getCategoryList(Callback<LessonCategory> callback);

  /**
   * Sends an EmptyBody so that the POST carries a request body; removeFavorite sends a DELETE to
   * the same path.
   */
  @POST("/api/favorites/{lessonId}")
  void setFavorite(
    @Path("lessonId") long lessonId,
    @Body EmptyBody body,
    Callback<Void> callback);

  /**
   * A Void callback parses no body and only reports success or failure; the same holds for every
   * method typed Callback<Void>.
   */
  @DELETE("/api/favorites/{lessonId}")
  void removeFavorite(@Path("lessonId") long lessonId, Callback<Void> callback);

  @GET("/api/lessoninit/{lessonId}")
  void attendLiveClass(@Path("lessonId") long lessonId, Callback<TokBoxSession> callback);

  @GET("/api/downloadinfo/{lessonId}")
  void getDownloadInfo(@Path("lessonId") long lessonId, Callback<DownloadInfo> callback);

  @GET("/api/teachers/{instructorId}")
  void getInstructor(@Path("instructorId") long instructorId, Callback<Instructor> callback);

  /**
   * Takes a raw Gson JsonObject, so an event of any shape is posted as built by the caller, with
   * no model class.
   */
  @POST("/api/event")
  void postEvent(@Body JsonObject event, Callback<Void> callback);

  @POST("/api/forgotpassword")
  void resetPassword(@Body ResetPasswordPayload payload, Callback<Void> callback);

  @POST("/api/lessonfeedback")
  void sendFeedback(@Body FeedbackPayload feedbackPayload, Callback<Void> callback);

  /**
   * Uses the same /api/lessons path as getLessons and differs only in which query parameter
   * carries the int, so an argument of 5 requests /api/lessons?sample=5.
   */
  @GET("/api/lessons")
  void getSampleLessons(@Query("sample") int limit, Callback<List<Lesson>> lessons);

  /**
   * With an argument of 3 this requests /api/lessons?free=3.
   */
  @GET("/api/lessons")
  void getFreeLessons(@Query("free") int limit, Callback<List<Lesson>> lessons);

  /**
   * With an argument of 2 this requests /api/lessons?scheduled=2.
   */
  @GET("/api/lessons")
  void getScheduledLessons(@Query("scheduled") int limit, Callback<List<Lesson>> lessons);

  /**
   * Scheduling and unscheduling share this path: POST with a payload books the lesson and DELETE
   * removes it.
   */
  @POST("/api/schedulelesson/{lessonId}")
  void postScheduleLesson(@Path("lessonId") long lessonId, @Body ScheduleLessonPayload payload, Callback<ClassScheduleResponse> callback);

  /**
   * The DELETE answer is parsed as a BaseResponse, not as the ClassScheduleResponse that
   * scheduling returns.
   */
  @DELETE("/api/schedulelesson/{lessonId}")
  void removeScheduledLesson(@Path("lessonId") long lessonId, Callback<BaseResponse> classScheduleResponseCallback);

  /**
   * The promo code is posted to the /api/profile endpoint and not to a path of its own.
   */
  @POST("/api/profile")
  void postPromoCode(@Body PromoCodePayload promoCodePayload, Callback<PromoCodeResponse> promoCodeResponse);

  @POST("/api/googlereceipt")
  void sendReceipts(@Body ReceiptPayload payload, Callback<Void> lessons);
}
