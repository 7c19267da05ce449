/*
 * Declares the Retrofit contract for the CRM backend. Each annotated method becomes an HTTP call
 * whose relative path is built at compile time by joining the string constants. The same constants
 * name the form fields, query keys and path placeholders. Every method returns an RxJava
 * Observable, so no request goes out until something subscribes. Most replies arrive wrapped in
 * BaseResponse, or in BasePaginationResp for paged lists, while the option lookups return
 * OptionsResp directly. Paths carry no leading slash, so they resolve against the base URL of the
 * Retrofit instance that creates this interface.
 */
package co.telnebex.crm.rest;

import co.telnebex.crm.data.model.ActionLog;
import co.telnebex.crm.data.model.Agent;
import co.telnebex.crm.data.model.AgentGroup;
import co.telnebex.crm.data.model.CountryCode;
import co.telnebex.crm.data.model.FollowUp;
import co.telnebex.crm.data.model.Lead;
import co.telnebex.crm.data.model.LeadStatus;
import co.telnebex.crm.data.model.Notification;
import co.telnebex.crm.data.model.Project;
import co.telnebex.crm.data.model.Reason;
import co.telnebex.crm.data.model.Timer;
import co.telnebex.crm.data.model.Version;
import co.telnebex.crm.data.model.request.CloseLeadReq;
import co.telnebex.crm.data.model.response.BasePaginationResp;
import co.telnebex.crm.data.model.response.BaseResponse;
import co.telnebex.crm.data.model.response.Label;
import co.telnebex.crm.data.model.response.LeadsCountResp;
import co.telnebex.crm.data.model.response.LoginResp;
import co.telnebex.crm.data.model.response.OptionsResp;
import co.telnebex.crm.data.model.response.UserStatusResp;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ApiServices {

    // Activity status api
    String ACTIVITY_STATUS = "activity-status";

    /**
     * These two values match the literal field names that activityStatus sends, but that method
     * spells the strings out itself, so changing these constants does not change its request.
     */
    String START_TIME = "startTime";
    String END_TIME = "endTime";

    String FOLLOW_UP = "followup";
    String FOLLOWUP_TODAY = "today";
    String FOLLOWUP_PAST = "past";
    String FOLLOWUP_OVERDUE = "overdue";
    String FOLLOWUP_LATER = "later";
    String FOLLOWUP_TOMORROW = "tomorrow";
    String GET_TIMER = "get-timer";
    String REMINDER = "reminder";
    String FILTER_BY = "filterBy";
    String SORT_BY = "sortBy";
    String SORT_CONDITION = "sortCondition";
    /**
     * Only getFollowupLeads pages with this key; getLeads and getActionLogsByLead send PAGE_LIMIT
     * instead, so the two kinds of list use differently named size parameters.
     */
    String PER_PAGE = "perPage";
    String KEYWORD = "keyword";
    String TYPE = "type";

    String DEVICE_ID = "deviceId";
    String APP_VERSION = "appVersion";
    String USER_DEVICES = "user-devices";
    String ADD = "add";

    String OPEN_ACTION_TIME = "openActionTime";
    String CLOSE_ACTION_TIME = "closeActionTime";

    String COUNT = "count";

    //APIs CRM
    String LOGIN = "login";
    String LOGIN_PHONE = "login-phone";

    String LOGOUT = "logout";

    String REQUEST_OTP = "request-otp";

    String VERIFY_OTP = "verify-otp";

    String GET_VERSION = "getVersion";

    String PAGE_LIMIT = "pageLimit";

    String PAGE = "page";

    // Decline leads
    String DECLINE = "decline";

    String REASON = "reason";

    // Accept leads
    String ACCEPT = "accept";

    // Return leads
    String RETURN = "return";

    // Check leads
    String CHECK = "check";

    //Closing leads
    String CLOSING = "closing";

    // Timer leads
    String TIMER = "timer";

    /** reset timer */
    String RESET = "reset";

    String UPDATE = "update";

    String DECLINE_STATUS = "declineStatus";

    String OTHER_REASON = "otherReason";

    String ACTION_ID = "actionId";

    String LEAD_ID = "leadId";

    String LEAD_STATUS = "leadStatus";

    String ACTION_REASON_ID = "actionReasonId";

    String ACTION_REASON_LABEL = "actionReasonLabel";

    String DETAIL = "detail";

    String LEADS = "leads";

    String STATUS = "status";

    String CREATE = "create";

    String DELETE = "delete";

    String LABEL = "label";

    /**
     * The server path segment is this value, "mark-is-done", which markAsDone appends after the
     * log id.
     */
    String MARK_AS_DONE = "mark-is-done";

    String FOLLOW_UP_TIME = "followUpTime";

    String FOLLOW_UP_DATE = "followUpDate";

    String FOLLOW_UP_STATUS = "followUpStatus";

    String ID = "id";

    String FULL_NAME = "fullName";

    String EMAIL = "email";

    String TELEPHONE = "telephone";

    String PHONE_NUMBER = "phoneNumber";

    String SOURCE = "source";

    String PROJECT = "project";

    String PROJECT_INTEREST_ID = "projectInterestId";

    String STATUS_PROJECT = "statusProject";

    String BUDGET = "budget";

    String TIMELINE = "timeline";

    String PURPOSE = "purpose";

    String STATE = "state";

    String OTP_CODE = "codeOTP";

    String ACTION_LOG = "action-log";

    String ACTION = "action";

    String NOTES = "notes";

    String UPDATE_NOTES = "update-notes";

    String ATTACHMENT = "attachment[]";

    String NOTIFICATIONS = "notifications";

    String UPDATE_READ_TIME = "update-read-time";

    String UNREAD_COUNT = "unread-count";

    String USER_ID = "userId";

    String AGENTS = "agents";

    String AGENT = "agent";

    String AGENT_ID = "agentId";

    String AGENTS_MANAGEMENT = "management-agents";

    String GROUPS = "groups";

    /**
     * The value, not the name, is the form key: createLead and updateLeads send the agent status
     * under "leadStatusAgent", the same string that updateStatusAgent writes out literally.
     */
    String LEAD_STATUS_ID = "leadStatusAgent";

    String PURPOSE_OTHER_VALUE = "purposeOtherValue";

    String PROBABILITY = "probability";

    /**
     * Save new log
     */
    String ACTION_DATE = "actionDate";

    String ACTION_NOTES = "actionNotes";

    String ACTION_TIME = "actionTime";

    String ACTION_TYPE = "actionType";

    String ACTION_TYPE_ID = "actionTypeId";

    String LOG_ID = "logId";

    String ACTION_LOG_ID = "actionLogId";

    String LOGS = "logs";

    String SAVE_NEW = "save-new";

    String ACTION_LOG_TYPE = "actionLogType";

    String COUNTRIES = "countries";

    String OPTIONS = "options";

    String LIST = "list";

    String STATUS_AGENT = "status-agent";

    String VIEWING = "viewing";

    String DATE = "date";

    String VIEWING_DATE = "viewingDate";

    String VIEWING_TIME = "viewingTime";

    String NOTIFICATION_ID = "notificationId";

    String REASONS = "reasons";

    /**
     * Sends only the phone number to login-phone; verifyOTP posts that phone plus the code under
     * the form key "codeOTP", and both answer with LoginResp.
     */
    @FormUrlEncoded
    @POST(LOGIN_PHONE)
    Observable<BaseResponse<LoginResp>> login(@Field(PHONE_NUMBER) String phoneNumber);

    @FormUrlEncoded
    @POST(VERIFY_OTP)
    Observable<BaseResponse<LoginResp>> verifyOTP(@Field(PHONE_NUMBER) String phoneNumber, @Field(OTP_CODE) String otp);


    /**
     * state is a primitive int, so it is always present in the form body, unlike String fields,
     * which Retrofit drops when null.
     */
    @FormUrlEncoded
    @POST(REQUEST_OTP)
    Observable<BaseResponse<String>> requestOTP(@Field(PHONE_NUMBER) String phoneNumber, @Field(STATE) int state);

    /**
     * The lead id fills the path placeholder, so leadId "42" requests leads/get-timer/42;
     * checkLead below builds leads/check/42 the same way.
     */
    @GET(LEADS + "/" + GET_TIMER + "/{" + LEAD_ID + "}")
    Observable<BaseResponse<Timer>> getTimer(@Path(LEAD_ID) String leadId);

    @GET(LEADS + "/" + CHECK + "/{" + LEAD_ID + "}")
    Observable<BaseResponse<String>> checkLead(@Path(LEAD_ID) String leadId);

    @GET(TIMER + "/" + RESET)
    Observable<BaseResponse<String>> resetTimer();


    @FormUrlEncoded
    @POST(USER_DEVICES + "/" + ADD)
    Observable<BaseResponse<String>> addUserDevice(@Field(DEVICE_ID) String deviceId, @Field(APP_VERSION) String appVersion);

    @GET(AGENTS + "/" + STATUS)
    Observable<BaseResponse<UserStatusResp>> getStatus();

    /**
     * A GET with the value in the path: status 2 requests agents/status/2, one segment longer than
     * the getStatus path.
     */
    @GET(AGENTS + "/" + STATUS + "/{" + STATUS + "}")
    Observable<BaseResponse<String>> setStatus(@Path(STATUS) int status);

    @GET(GET_VERSION)
    Observable<BaseResponse<Version>> getVersion();

    /**
     * Unlike getTimer and checkLead, accept and return send the lead id as a form field in the
     * POST body, not in the path.
     */
    @FormUrlEncoded
    @POST(LEADS + "/" + ACCEPT)
    Observable<BaseResponse<String>> acceptLead(@Field(LEAD_ID) String leadId);

    @FormUrlEncoded
    @POST(LEADS + "/" + RETURN)
    Observable<BaseResponse<String>> returnLead(@Field(LEAD_ID) String leadId);

    /**
     * Shares the leads/{status} template with getLeads but sends no query parameters and expects
     * an unpaged BaseResponse, so status 1 requests just leads/1.
     */
    @GET(LEADS + "/{" + STATUS + "}")
    Observable<BaseResponse<ArrayList<Lead>>> getLeadsByStatus(@Path(STATUS) int status);

    /**
     * The path {status} and the query "status" are separate values. A null leadStatus leaves its
     * query key out entirely.
     */
    @GET(LEADS + "/{" + STATUS + "}")
    Observable<BasePaginationResp<ArrayList<Lead>>> getLeads(
            @Path(STATUS) int status,
            @Query(FILTER_BY) String filterBy,
            @Query(SORT_BY) int sortBy,
            @Query(SORT_CONDITION) int sortCondition,
            @Query(PAGE) int page,
            @Query(PAGE_LIMIT) int pageLimit,
            @Query(KEYWORD) String keyword,
            @Query(STATUS) Integer leadStatus

    );

    /**
     * Example: type "today", page 2 and perPage 20 produce leads/followup/today?page=2&perPage=20.
     */
    @GET(LEADS + "/" + FOLLOW_UP + "/{" + TYPE + "}")
    Observable<BasePaginationResp<ArrayList<FollowUp>>> getFollowupLeads(
            @Path(TYPE) String type,
            @Query(PAGE) int page,
            @Query(PER_PAGE) int perPage
    );

    /**
     * status is a boxed Integer, so passing null leaves that field out of the form, while the
     * three String fields are likewise omitted when null.
     */
    @FormUrlEncoded
    @POST(ACTIVITY_STATUS)
    Observable<BaseResponse<String>> activityStatus(
            @Field("agentId") String agentId,
            @Field("status") Integer status,
            @Field("startTime") String startTime,
            @Field("endTime") String endTime
    );

    /**
     * action is always sent as a number; notes and reminder are omitted from the form when null.
     */
    @FormUrlEncoded
    @POST(LEADS + "/" + ACTION_LOG)
    Observable<BaseResponse<String>> actionLog(
            @Field(LEAD_ID) String leadId,
            @Field(ACTION) int action,
            @Field(NOTES) String notes,
            @Field(REMINDER) String reminder
    );

    /**
     * The reply payload here is an Integer rather than a String; declineLeadUpdate below posts to
     * leads/decline/update with the same fields plus actionId, which is dropped when null.
     */
    @FormUrlEncoded
    @POST(LEADS + "/" + DECLINE)
    Observable<BaseResponse<Integer>> declineLead(
            @Field(LEAD_ID) String leadId,
            @Field(REASON) String reason,
            @Field(OTHER_REASON) String otherReason);

    @FormUrlEncoded
    @POST(LEADS + "/" + DECLINE + '/' + UPDATE)
    Observable<BaseResponse<String>> declineLeadUpdate(
            @Field(LEAD_ID) String leadId,
            @Field(REASON) String reason,
            @Field(OTHER_REASON) String otherReason,
            @Field(ACTION_ID) Integer actionId);

    /**
     * Each path expression starts with a String constant, so the '/' and '{' char literals are
     * appended as text, giving leads/{leadId}/status; an expression beginning with two char
     * literals would add their numeric codes instead. actionType and actionReasonId are primitives
     * and are always sent.
     */
    @FormUrlEncoded
    @PUT(LEADS + '/' + '{' + LEAD_ID + '}' + '/' + STATUS)
    Observable<BaseResponse<String>> updateLeadStatus(
            @Path(LEAD_ID) String leadId,
            @Field(ACTION_TYPE) int actionType,
            @Field(ACTION_REASON_ID) int actionReasonId,
            @Field(ACTION_REASON_LABEL) String actionReasonLabel
    );

    /**
     * reasons/decline yields Reason items, while reasons/list below yields LeadStatus items under
     * the same prefix.
     */
    @GET(REASONS + '/' + DECLINE)
    Observable<BaseResponse<ArrayList<Reason>>> getDeclineReasons();

    @GET(REASONS + '/' + LIST)
    Observable<BaseResponse<ArrayList<LeadStatus>>> getLeadStatusLog();

    // Action log

    @GET(LEADS + '/' + '{' + LEAD_ID + '}' + '/' + LOGS)
    Observable<BasePaginationResp<ArrayList<ActionLog>>> getActionLogsByLead(
            @Path(LEAD_ID) String leadId,
            @Query(PAGE) int page,
            @Query(PAGE_LIMIT) int pageLimit
    );

    @GET(LEADS + '/' + '{' + LEAD_ID + '}' + '/' + DETAIL)
    Observable<BaseResponse<Lead>> getLeadDetailById(@Path(LEAD_ID) String leadId);

    /**
     * The form key is the literal "leadStatusAgent"; the int value is always sent, and the reply
     * payload is left untyped as Object.
     */
    @FormUrlEncoded
    @PUT(LEADS + '/' + '{' + LEAD_ID + '}' + "/" + STATUS_AGENT)
    Observable<BaseResponse<Object>> updateStatusAgent(@Path(LEAD_ID) String leadId, @Field("leadStatusAgent") int leadStatusAgent);

    /**
     * A DELETE with the id in the path and no body, so leadId "42" targets leads/42/delete.
     */
    @DELETE(LEADS + '/' + '{' + LEAD_ID + '}' + '/' + DELETE)
    Observable<BaseResponse<Object>> deleteLead(@Path(LEAD_ID) String leadId);


    /**
     * All thirteen fields are Strings, so any left null is omitted from the form; the lead id,
     * when given, travels as a form field here rather than in the path.
     */
    @FormUrlEncoded
    @POST(LEADS + '/' + CREATE)
    Observable<BaseResponse<String>> createLead(
            @Field(FULL_NAME) String fullName,
            @Field(EMAIL) String email,
            @Field(TELEPHONE) String telephone,
            @Field(SOURCE) String source,
            @Field(PROJECT_INTEREST_ID) String projectInterestId,
            @Field(NOTES) String notes,
            @Field(STATUS_PROJECT) String statusProject,
            @Field(PURPOSE) String purpose,
            @Field(TIMELINE) String timeline,
            @Field(BUDGET) String budget,
            @Field(ID) String id,
            @Field(LEAD_STATUS_ID) String leadStatusAgent,
            @Field(PURPOSE_OTHER_VALUE) String purposeOtherValue
    );


    /**
     * Takes the same parameters in the same order as createLead, but id is bound to the {id} path
     * placeholder instead of a field, so it must be non-null, since Retrofit rejects a null path
     * value.
     */
    @FormUrlEncoded
    @PUT(LEADS + '/' + '{' + ID + '}' + '/' + UPDATE)
    Observable<BaseResponse<String>> updateLeads(
            @Field(FULL_NAME) String fullName,
            @Field(EMAIL) String email,
            @Field(TELEPHONE) String telephone,
            @Field(SOURCE) String source,
            @Field(PROJECT_INTEREST_ID) String projectInterestId,
            @Field(NOTES) String notes,
            @Field(STATUS_PROJECT) String statusProject,
            @Field(PURPOSE) String purpose,
            @Field(TIMELINE) String timeline,
            @Field(BUDGET) String budget,
            @Path(ID) String id,
            @Field(LEAD_STATUS_ID) String leadStatusAgent,
            @Field(PURPOSE_OTHER_VALUE) String purposeOtherValue
    );


    /**
     * The placeholder is named leadStatus rather than status; with filterBy null Retrofit drops
     * the query, so status 3 requests plain leads/count/3.
     */
    @GET(LEADS + '/' + COUNT + '/' + '{' + LEAD_STATUS + '}')
    Observable<BaseResponse<LeadsCountResp>> getLeadsCountByStatus(@Path(LEAD_STATUS) int status, @Query(FILTER_BY) String filterBy);

    //Api category
    @GET(LEADS + '/' + LABEL + '/' + OPTIONS)
    Observable<BaseResponse<List<Label>>> getLabelProduct();

    // Mark action log as done
    @PUT(LEADS + '/' + ACTION_LOG + '/' + '{' + LOG_ID + '}' + '/' + MARK_AS_DONE)
    Observable<BaseResponse<String>> markAsDone(@Path(LOG_ID) long logId);

    // Change follow-up status of action log
    @FormUrlEncoded
    @POST(LEADS + '/' + ACTION_LOG + '/' + '{' + LOG_ID + '}')
    Observable<BaseResponse<String>> changesFollowUpAsStatus(@Path(LOG_ID) long logId, @Field(FOLLOW_UP_STATUS) int followUpStatus);

    //Close lead
    @POST(LEADS + '/' + CLOSING)
    Observable<BaseResponse<String>> closeLead(@Body CloseLeadReq closeLead);

    // Update probability lead
    @FormUrlEncoded
    @PUT(AGENTS_MANAGEMENT + '/' + GROUPS + '/' + AGENT + '/' + '{' + AGENT_ID + '}')
    Observable<BaseResponse<String>> updateProbability(@Path(AGENT_ID) String agentId, @Field(PROBABILITY) Integer probability);


    //Schedule follow up
    @FormUrlEncoded
    @POST(LEADS + '/' + FOLLOW_UP + '/' + DATE)
    Observable<BaseResponse<String>> followUpSchedule(
            @Field(LEAD_ID) String leadId,
            @Field(FOLLOW_UP_DATE) String followupDate,
            @Field(FOLLOW_UP_TIME) String followupTime
    );

    //Save new log
    @FormUrlEncoded
    @POST(LEADS + '/' + LOGS + '/' + SAVE_NEW)
    Observable<BaseResponse<String>> saveNewLog(
            @Field("id") String id,
            @Field(ACTION_LOG_ID) String actionLogId,
            @Field(ACTION_LOG_TYPE) String actionLogType,
            @Field(ACTION_NOTES) String actionNotes,
            @Field(ACTION_DATE) String actionDate,
            @Field(ACTION_TIME) String actionTime,
            @Field(LEAD_ID) String leadId,
            @Field(FOLLOW_UP_STATUS) String followUpStatus,
            @Field(OPEN_ACTION_TIME) String openAction,
            @Field(CLOSE_ACTION_TIME) String closeAction

    );

    //Schedule viewing
    @FormUrlEncoded
    @POST(LEADS + '/' + VIEWING + '/' + DATE)
    Observable<BaseResponse<String>> viewingSchedule(
            @Field(LEAD_ID) String leadId,
            @Field(VIEWING_DATE) String viewingDate,
            @Field(VIEWING_TIME) String viewingTime
    );
    //Update notes

    @POST(LEADS + '/' + LOGS + '/' + UPDATE_NOTES)
    Observable<BaseResponse<String>> createLog(@Body ActionLog actionLog);

    /**
     * Takes the log id as a String, while markAsDone and changesFollowUpAsStatus take a long for
     * the same {logId} placeholder; either way the path holds its text form.
     */
    @GET(LEADS + '/' + LOGS + '/' + '{' + LOG_ID + '}')
    Observable<BaseResponse<ActionLog>> getActionLogDetails(@Path(LOG_ID) String logId);


    // Get notifications
    @GET(LEADS + '/' + NOTIFICATIONS)
    Observable<BaseResponse<ArrayList<Notification>>> getNotifications();

    //update read time notification
    @GET(LEADS + '/' + NOTIFICATIONS + '/' + '{' + NOTIFICATION_ID + '}' + '/' + UPDATE_READ_TIME)
    Observable<BaseResponse<String>> updateReadNotification(@Path(NOTIFICATION_ID) String notificationId);


    /**
     * The unread total arrives as an Integer payload inside BaseResponse.
     */
    @GET(LEADS + '/' + NOTIFICATIONS + '/' + UNREAD_COUNT)
    Observable<BaseResponse<Integer>> getNotificationCount();

    /**
     * The five option lookups share the leads/<kind>/options shape and return OptionsResp itself,
     * not a BaseResponse wrapper, so their replies parse through a different type.
     */
    @GET(LEADS + '/' + SOURCE + '/' + OPTIONS)
    Observable<OptionsResp> getLeadSources();

    @GET(LEADS + '/' + BUDGET + '/' + OPTIONS)
    Observable<OptionsResp> getLeadBudgets();

    @GET(LEADS + '/' + PURPOSE + '/' + OPTIONS)
    Observable<OptionsResp> getLeadPurposes();

    @GET(LEADS + '/' + TIMELINE + '/' + OPTIONS)
    Observable<OptionsResp> getLeadTimelines();

    @GET(LEADS + '/' + STATUS + '/' + OPTIONS)
    Observable<OptionsResp> getLeadStatus();

    @GET(COUNTRIES)
    Observable<BaseResponse<ArrayList<CountryCode>>> getCountries();

    @GET(LOGOUT)
    Observable<BaseResponse<String>> logout();

    @GET(AGENTS_MANAGEMENT)
    Observable<BaseResponse<ArrayList<Agent>>> getAgentsByManager();

    /**
     * Reads management-agents/groups/{agentId}, while updateProbability writes to
     * management-agents/groups/agent/{agentId}, one segment deeper.
     */
    @GET(AGENTS_MANAGEMENT + '/' + GROUPS + '/' + '{' + AGENT_ID + '}')
    Observable<BaseResponse<ArrayList<AgentGroup>>> getAgentsDetail(@Path(AGENT_ID) String agentId);

    /**
     * The literal "list" equals the LIST constant, so the path is project/list.
     */
    @GET(PROJECT + '/' + "list")
    Observable<BaseResponse<ArrayList<Project>>> getProjects();

}
