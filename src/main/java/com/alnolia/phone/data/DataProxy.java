/*
 * Builds request URLs for the video list, VIP, advertising, search, comment, lottery and account
 * endpoints, and turns their JSON replies into model objects. Most methods put together a
 * URLRequest or a plain URL string, append parameters, and pass it to the shared URLLoader
 * singleton. Along with it goes either a model class or a Gson Type for Response<T>, and the
 * caller gets back T. getCategory and loadRankingData also keep the last good JSON in the
 * "DataCache" SharedPreferences. They fall back to that copy when the download is empty or can't
 * be used. The only mutable instance state is the movie id and counter that
 * oneMoviePlayAdvertisementTimes keeps.
 */
package com.alnolia.phone.data;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.alnolia.phone.app.AppHolder;
import com.alnolia.phone.live.LiveStarInfo;
import com.alnolia.phone.data.advertisement.Advertisement;
import com.alnolia.phone.data.advertisement.StartupImageInfo;
import com.alnolia.phone.data.lucky.price.PriceInfoData;
import com.alnolia.phone.data.lucky.price.PriceLottery;
import com.alnolia.phone.data.lucky.price.PriceReportRes;
import com.alnolia.phone.data.ranking.RankingInfo;
import com.alnolia.phone.data.search.HotSearchWordData;
import com.alnolia.phone.data.search.SearchMovieData;
import com.alnolia.phone.log.Logger;
import com.alnolia.phone.util.CommonUtils;
import com.alnolia.phone.util.IpInfo;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Reached mostly through getInstance. Nearly every method is a thin, blocking wrapper around one
 * URLLoader call, so callers should not run them on the UI thread.
 */
public class DataProxy {
    private static final String TAG = "DataProxy";
    /**
     * volatile lets the unsynchronized outer null check in getInstance see a fully constructed
     * object once another thread has published it.
     */
    private static volatile DataProxy sInstance = null;

    private static final String HOT_DATA_URL = "http://pad.video.example/android/index_3_2.json";

    private static final String START_UP_IMAGE_URL = "http://pad.video.example/android/image_3_2.json";

    private static final String HOT_VIDEO_TAB_URL = "http://pad.video.example/android/hot_video_tab_config.json";

    // 分类列表
    private static final String CATEGORY_TEMPLATE_URL = "http://list.pad.video.example/common_mobile_list/act,0/type,%s/os,%s/osver,%s/productver,%s/";

    // 具体视频列表
    private static final String CATEGORY_MOVIELIST_TEMPLATE_URL = "http://list.pad.video.example/common_mobile_list/act,1/type,%s/os,%s/osver,%s/productver,%s/";

    // vip分类列表
    private static final String VIP_CATEGORY_TEMPLATE_URL = "http://busi.vip.video.example/mobile/getCategoryList?onlyjson=1";

    // vip视频列表
    private static final String VIP_CATEGORY_MOVIELIST_TEMPLATE_URL = "http://busi.vip.video.example/mobile/getMovieInfoList?respType=json&s=250x350";

    private static final String CHANNEL_DEFINE_URL = "http://pad.video.example/android/channel_3_0.json";

    private static final String SUGGESTIONS_URL = "http://ac.suggest.example/ac4phone.php";

    /**
     * Two slots, keyword then product version, both filled by getSearchURL.
     */
    private static final String SEARCH_URL = "http://search.pad.video.example/search4android.php?keyword=%s&productver=%s";

    private static final String RADAR_URL = "http://list.pad.video.example/radar.php";

    /**
     * Nine %s slots. The first one sits directly before "logic" in the host name, so whatever
     * fills it becomes a host prefix.
     */
    private static final String ADVERTISEMENT_URL = "http://%slogic.cpm.ads.example/adlistrequest?positionid=%s&movieid=%s&channelid=%s&cachetime=&pid=%s&pos=&label=%s&tt=&os=%s&imei=&imei2=&ua=&ctype=&dtype=%s&v=%s&shortVideo=%s";

    private static final String DETATIL_AD_URL = "http://logic.cpm.ads.example/adlistrequest";

    /**
     * Public because it is the value of the os segment in every list URL built here, and other
     * code may build matching URLs.
     */
    public static final String URL_PARAM_OS_TYPE = "az";

    private static final String YUNYING_URL = "http://pad.video.example/attachment/display_play.json";

    /**
     * Filled by getCaption with gcid, cid and userid in that order.
     */
    private static final String CAPTION_URL = "http://i.vod.cloud.example/subtitle/list?gcid=%s&cid=%s&userid=%s";

    private final String URL_VERIFY_CODE = "http://verify2.account.example/image?t=MDA";

    private final String URL_CHECKIP = "http://api2.i.account.example/register?m=checkIp&ip=*";

    /**
     * Only osver and productver are open. Type, genre, sort, page and page size are fixed in the
     * path.
     */
    private final String RANDOM_VIDEO_URL = "http://list.pad.video.example/common_mobile_list/act,1/type,joke/os,az/osver,%s/productver,%s/genre,_ALL_/sort,update/page,1/pernum,100/";

    /**
     * A path-style base. getOrders appends rand and uid after it.
     */
    private static final String ORDERS_URL = "http://list.pad.video.example/vip_mobile_list/act,2/type,vip/";

    private static long time = System.currentTimeMillis();

    private static final String PRICE_INFO_URL = "http://lottery.m.video.example/conf";

    private static final String PRICE_REPORT_URL = "http://lottery.m.video.example/report";

    private static final String PRICE_LOTTERY_URL = "http://lottery.m.video.example/lottery";

    private static final String KONKA_USER_URL = "http://svr.act.vip.video.example/partner/getUser";

    private static final String IMEI_CHECK_VALID_URL = "http://busi.vip.video.example/mobile/appSplash";

    private static final String EXTRA_CHANNEL_URL = "http://pad.video.example/json1_0/android_extra_channels.json";

    private static final String SEARCH_HOT = "http://search.pad.video.example/index.json";

    private static final String EXTRA_CHANNEL_IP_URL = "http://app11.video.example/qb_city.php?bcktype=json";

    private static final String UPDATE_URL = "http://list.pad.video.example/android_check_version/";

    private static final String UPDATE_TV_URL = "http://list.pad.video.example/tv_check_version/";

    private static final String TICKETLIST_URL = "http://busi.vip.video.example/tickets/getUserTickets";

    private static final String USERTHUNDERNUM_URL = "http://busi.vip.video.example/userinfo/getUserThunderNum";

    private static final String TOPIC_URL = "http://pad.video.example/android/topic/%s.json";

    private static final String TOPIC_LIST_URL = "http://pad.video.example/tv/topic_list.json";

    private static final String RANKING_LIST_URL = "http://pad.video.example/ranklist_for_az/ranklist_for_az.json";

    private static final String COMMENT_VOTE_URL = "http://backend.t.video.example/vote_client.json";

    private static final String COMMENT_URL = "http://backend.t.video.example/weibo_new_client.json";

    private static final String PAY_Activation_URL = "http://busi.vip.video.example/pay/useTicket";

    private static final String PAY_EXCHANGE_URL = "http://busi.vip.video.example/pay/exchange";

    private static final String DANMUKU_PUSH_URL = "http://backend3.t.video.example/point_client.json";

    private static final String USER_REGIST_URL = "http://busi.vip.video.example/mobile/quickRegister";

    private static final String VIP_URL = "http://busi.vip.video.example/mobile/getUserInfo";

    /**
     * blank final, so it must be assigned exactly once in the static block below, before any use
     * of the class.
     */
    private static final String VIP_CHARGE_URL;

    static {
        // Static initializers run in source order, so this call makes the AppHolder singleton
        // exist by the time this class finishes initializing.
        AppHolder.getInstance();
        // 客户端操作ID固定为84
        VIP_CHARGE_URL = "http://auth.vip.video.example/vod/auth?kkuser=1&rtnformat=1&productids=%d&peerid=%s&filtertype=0&refid=android&callback=callback&version=2&clientoperationid="
                + 84;
    }

    private static final String DETAIL_VIP_RELATED_MOVIES_URL = "http://busi.vip.video.example/mobileApp/getRelatedMoviesForAndriod?";

    private static final String CINEMA_HOME_URL = "http://busi.vip.video.example/mobile/getHome";

    private static final String CHECK_MODULE_UPDATE_URL = "http://list.pad.video.example/android_upgrade/";

    public static final String CLIENT_OPERATION_ID;

    static {
        AppHolder.getInstance();
        // The fragment ends with "jumpkey=", so whatever a caller concatenates after it becomes
        // the jumpkey value. Fields are separated by semicolons, not ampersands.
        CLIENT_OPERATION_ID = ";clientoperationid=" + 84 + ";jumpkey=";
    }

    /**
     * Starts as "", so the first non-empty movie id seen by oneMoviePlayAdvertisementTimes always
     * counts as new and resets the counter.
     */
    private String movieId = "";
    /**
     * Per-movie counter kept by oneMoviePlayAdvertisementTimes. It is only meaningful for the id
     * held in movieId.
     */
    private int playTwoAdTimes = 0;


    /**
     * Lazily creates the shared instance. The method is already synchronized, so only one thread
     * at a time ever runs the inner double check.
     */
    public static synchronized DataProxy getInstance() {
        if (sInstance == null) {
            synchronized (DataProxy.class) {
                if (sInstance == null) {
                    sInstance = new DataProxy();
                }
            }
        }
        return sInstance;
    }

    /**
     * Public, so code can still create separate instances. Each of those has its own movieId and
     * counter, not the shared ones.
     */
    public DataProxy() {
    }

    /**
     * "vip" returns the fixed VIP category URL with no version data. Any other type fills the
     * template. For example, type "movie" on Android 4.4.2 with app version 3.2 gives
     * ".../act,0/type,movie/os,az/osver,4.4.2/productver,3.2/". The type goes in unencoded.
     */
    public static String getCategoryUrl(String type) {
        String sOSVersion = Build.VERSION.RELEASE;
        String sAppVersion = CommonUtils.getAppVersionName();
        return "vip".equals(type) ? VIP_CATEGORY_TEMPLATE_URL : String.format(
                Locale.US, CATEGORY_TEMPLATE_URL, type, URL_PARAM_OS_TYPE,
                sOSVersion, sAppVersion);
    }

    /**
     * Same choice as getCategoryUrl, but uses the act,1 movie-list template. For "vip" it returns
     * the VIP movie-list URL, which already carries respType and image-size parameters.
     */
    public static String getCategoryMovieListUrl(String type) {
        String sOSVersion = Build.VERSION.RELEASE;
        String sAppVersion = CommonUtils.getAppVersionName();
        return "vip".equals(type) ? VIP_CATEGORY_MOVIELIST_TEMPLATE_URL
                : String.format(Locale.US, CATEGORY_MOVIELIST_TEMPLATE_URL,
                        type, URL_PARAM_OS_TYPE, sOSVersion, sAppVersion);
    }

    public static String getListMixUrl(String type) {
        String sRequestURL = type + "/os,%s/osver,%s/productver,%s/";
        String sOSVersion = Build.VERSION.RELEASE;
        String sAppVersion = CommonUtils.getAppVersionName();
        return String.format(Locale.US, sRequestURL, URL_PARAM_OS_TYPE,
                sOSVersion, sAppVersion);
    }

    /**
     * Downloads and parses the category, falls back to the cached copy when needed, and refreshes
     * that copy in the background after a good download. Each URL is its own cache key, so
     * different category URLs never share an entry. Returns null when neither source gives data.
     */
    public Category getCategory(final String url) {
        URLLoader loader = URLLoader.getInstance();
        Type type = new TypeToken<Response<Category>>() {
        }.getType();
        // load fetches the raw body, and getJsonString is applied to it before parsing. An empty
        // result sends control to the cache-only branch at the bottom.
        final String jsonstr = loader.getJsonString(loader.load(url));
        Response<Category> response = null;
        Category category = null;
        Gson gson = loader.getGson();
        // Uses a plain Gson when the loader has none, so parsing works either way.
        if (gson == null) {
            gson = new Gson();
        }
        if (!TextUtils.isEmpty(jsonstr)) {
            // A malformed body is swallowed here and leaves response null, which routes control to
            // the cache fallback below.
            try {
                response = gson.fromJson(jsonstr, type);
            } catch (JsonSyntaxException e) {
            }

            if (response != null
                    && !URLLoader.getInstance().isCompatibleApiVersion(
                            response.apiVersion)) {
            }
            // A reply is kept when it has no error object or its error code is 0. Any other code,
            // say 500, drops it as if parsing had failed, so its data is neither used nor cached.
            if (response == null || response.error == null
                    || response.error.code == 0) {
                ;
            } else
                response = null;
            if (response != null) {
                category = response.data;
            }
            // Reached when the download gave text but no usable data. The cache is read under the
            // same URL key that the write branch below uses.
            if (category == null
                    && AppHolder.getInstance().getContext() != null) {
                String cachedJson = AppHolder
                        .getInstance()
                        .getContext()
                        .getSharedPreferences("DataCache",
                                AppHolder.getInstance().getContext().MODE_PRIVATE)
                        .getString(url, null);
                if (!TextUtils.isEmpty(cachedJson)) {
                    try {
                        response = gson.fromJson(cachedJson, type);
                    } catch (JsonSyntaxException e) {
                    }

                    if (response != null
                            && !URLLoader.getInstance().isCompatibleApiVersion(
                                    response.apiVersion)) {
                    }
                    // The same error-code filter applies to cached JSON. A cached entry whose
                    // error code is non-zero leaves category null.
                    if (response == null || response.error == null
                            || response.error.code == 0) {
                        ;
                    } else
                        response = null;
                    if (response != null) {
                        category = response.data;
                    }
                }
            } else if (category != null
                    && AppHolder.getInstance().getContext() != null) {// 缓存最新数据
                // The write runs on its own thread, so this call returns without waiting for
                // commit(). Only JSON that parsed to non-null data with no error code is stored,
                // so a failed download never overwrites a good cached copy.
                new Thread("CategoryThread") {
                    @Override
                    public void run() {
                        try {
                            AppHolder
                                    .getInstance()
                                    .getContext()
                                    .getSharedPreferences(
                                            "DataCache",
                                            AppHolder.getInstance().getContext().MODE_PRIVATE)
                                    .edit().putString(url, jsonstr).commit();
                        } catch (Exception e) {
                        }
                    }
                }.start();
            }
        } else {
            // The network gave nothing, so only the cache is tried. Here response.data is returned
            // directly, and it may itself be null.
            if (AppHolder.getInstance().getContext() != null) {
                String cachedJson = AppHolder
                        .getInstance()
                        .getContext()
                        .getSharedPreferences("DataCache",
                                AppHolder.getInstance().getContext().MODE_PRIVATE)
                        .getString(url, null);
                if (!TextUtils.isEmpty(cachedJson)) {
                    try {
                        response = gson.fromJson(cachedJson, type);
                    } catch (JsonSyntaxException e) {
                    }

                    if (response != null
                            && !URLLoader.getInstance().isCompatibleApiVersion(
                                    response.apiVersion)) {
                    }
                    if (response == null || response.error == null
                            || response.error.code == 0) {
                        ;
                    } else
                        response = null;
                    if (response != null) {
                        return response.data;
                    }
                }
            }
        }
        return category;
    }

    /**
     * When allCategory is set and the URL mentions "category", everything from the last '&' is cut
     * off. For example, "...?respType=json&s=250x350&category=5" becomes
     * "...?respType=json&s=250x350". That URL must contain an '&', or substring(0, -1) throws.
     */
    public VipMovieList getVipMovies(String url, Category category,
            int pageIndex, int pageSize, boolean allCategory) {

        // 如果是全部分类的条件提交，需要去掉URL中最后一个参数
        if (allCategory && url.contains("category")) {
            int index = url.lastIndexOf("&");
            url = url.substring(0, index);
        }
        URLRequest request = new URLRequest(url, URLRequest.FORMAT_QUERY);
        // category must be non-null. Filters are appended only when orders exist, and always after
        // the sort parameter. Each selected value is read without a null check, so every order and
        // filter needs a selection.
        if (category.orders != null) {
            // 排序
            request.appendQueryParameter(category.orders.name,
                    category.orders.getSelectedValue().value);
            if (category.filters != null) {
                // 筛选条件
                for (Filter filter : category.filters) {
                    if (allCategory) {// 如果是浏览全部分类，需要将筛选条件全部加进去
                        request.appendQueryParameter(filter.name,
                                filter.getSelectedValue().value);
                    } else {
                        // Without allCategory, filters are added only when the URL carries no
                        // category of its own, so an explicit category URL keeps just the sort
                        // order.
                        if (!url.contains("category")) {
                            request.appendQueryParameter(filter.name,
                                    filter.getSelectedValue().value);
                        }
                    }
                }
            }
        }
        // The VIP endpoint takes "pageNo" and "pagesize", unlike the "page" and "pernum" names
        // used for the path-style lists.
        request.appendQueryParameter("pageNo", pageIndex);
        request.appendQueryParameter("pagesize", pageSize);
        Type type = new TypeToken<Response<VipMovieList>>() {
        }.getType();
        return URLLoader.getInstance().loadObject(request, type);
    }

    /**
     * Same URL trimming and filter rules as getVipMovies, but takes a bare filter array with no
     * sort order. A null array sends only the paging parameters.
     */
    public VipMovieList getVipMoviesByFilter(String url, Filter[] filters,
            int pageIndex, int pageSize, boolean allCategory) {

        // 如果是全部分类的条件提交，需要去掉URL中最后一个参数
        if (allCategory && url.contains("category")) {
            int index = url.lastIndexOf("&");
            url = url.substring(0, index);
        }
        URLRequest request = new URLRequest(url, URLRequest.FORMAT_QUERY);
        if (filters != null) {
            // 筛选条件
            for (Filter filter : filters) {
                if (allCategory) {// 如果是浏览全部分类，需要将筛选条件全部加进去
                    request.appendQueryParameter(filter.name,
                            filter.getSelectedValue().value);
                } else {
                    if (!url.contains("category")) {
                        request.appendQueryParameter(filter.name,
                                filter.getSelectedValue().value);
                    }
                }
            }
        }
        request.appendQueryParameter("pageNo", pageIndex);
        request.appendQueryParameter("pagesize", pageSize);
        Type type = new TypeToken<Response<VipMovieList>>() {
        }.getType();
        return URLLoader.getInstance().loadObject(request, type);
    }

    /**
     * FORMAT_PATH is used for the list endpoints, whose templates above carry name,value pairs as
     * path segments. category must be non-null, and genre is not read.
     */
    public MovieList getMovies(String url, Category category, int pageIndex,
            int pageSize, String genre, boolean allCategory) {

        URLRequest request = new URLRequest(url, URLRequest.FORMAT_PATH);
        if (category.orders != null) {
            // 排序
            request.appendQueryParameter(category.orders.name,
                    category.orders.getSelectedValue().value);
            if (category.filters != null) {
                // 筛选条件
                for (Filter filter : category.filters) {
                    // Filters with no selected value are skipped entirely, so an unselected filter
                    // never adds an empty parameter.
                    if (null != filter.getSelectedValue()) {
                        if (allCategory) {// 如果是浏览全部分类，需要将筛选条件全部加进去
                            request.appendQueryParameter(filter.name,
                                    filter.getSelectedValue().value);
                        } else {
                            // Without allCategory, a URL that already names a genre or content
                            // keeps only its sort order, so filters are not applied on top.
                            if (!url.contains("genre") && !url.contains("content")) {
                                if (null != filter.getSelectedValue()) {
                                    request.appendQueryParameter(filter.name,
                                            filter.getSelectedValue().value);
                                }
                            }

                        }
                    }
                }
            }
        }
        request.appendQueryParameter("page", pageIndex);
        request.appendQueryParameter("pernum", pageSize);
        Type type = new TypeToken<Response<MovieList>>() {
        }.getType();
        return URLLoader.getInstance().loadObject(request, type);
    }

    /**
     * Appends every filter that has a selection, then page and pernum. There is no allCategory
     * trimming or URL check here.
     */
    public MovieList getMoviesByFilter(String url, Filter[] filters,
            int pageIndex, int pageSize) {

        URLRequest request = new URLRequest(url, URLRequest.FORMAT_PATH);
        if (filters != null) {
            // 筛选条件
            for (Filter filter : filters) {
                if (null != filter.getSelectedValue()) {
                    request.appendQueryParameter(filter.name,
                            filter.getSelectedValue().value);
                }
            }
        }
        request.appendQueryParameter("page", pageIndex);
        request.appendQueryParameter("pernum", pageSize);
        Type type = new TypeToken<Response<MovieList>>() {
        }.getType();
        return URLLoader.getInstance().loadObject(request, type);
    }

    /**
     * Expects a complete URL, such as one from getSearchURL.
     */
    public SearchMovieData getSearchMovies(String url) {
        Type type = new TypeToken<Response<SearchMovieData>>() {
        }.getType();
        return URLLoader.getInstance().loadObject(url, type);
    }

    /**
     * The keyword is inserted as given, so callers must URL-encode names with spaces or non-ASCII
     * text before calling.
     */
    public String getSearchURL(String name) {
        String sAppVersion = CommonUtils.getAppVersionName();
        return String.format(Locale.US, SEARCH_URL, name, sAppVersion);
    }

    /**
     * Longitude is appended before latitude, under "long" and "lat", using Double.toString. For
     * example, 116.4 becomes "116.4".
     */
    public RadarPoints getRadarMovies(double latitude, double longtitude) {
        URLRequest request = new URLRequest(RADAR_URL);
        request.appendQueryParameter("long", Double.toString(longtitude));
        request.appendQueryParameter("lat", Double.toString(latitude));

        Type type = new TypeToken<Response<RadarPoints>>() {
        }.getType();
        return URLLoader.getInstance().loadObject(request, type);
    }

    /**
     * The partial query is sent as the single parameter "k". The reply is read as a MovieList.
     */
    public MovieList getSuggestions(String query) {
        URLRequest request = new URLRequest(SUGGESTIONS_URL);
        request.appendQueryParameter("k", query);
        Type type = new TypeToken<Response<MovieList>>() {
        }.getType();
        return URLLoader.getInstance().loadObject(request, type);
    }

    /**
     * Passes a plain class rather than a Response<T> type, so the JSON body is mapped straight
     * onto AttachmentsInfo.
     */
    public AttachmentsInfo getYunYingMessage() {
        URLLoader loader = URLLoader.getInstance();
        return loader.loadObject(YUNYING_URL,
                AttachmentsInfo.class);
    }

    /**
     * Always asks for the same ad position id and adds no other parameters.
     */
    public Advertisement getAdMessage() {
        URLRequest request = new URLRequest(DETATIL_AD_URL);
        request.appendQueryParameter("positionid", "2886");
        return URLLoader.getInstance().loadObject(request,
                Advertisement.class);
    }


    public VipMovie getVipMovieDetail(String movieId, int productId,
            int channelId, boolean shortVideo) {
        String url = Movie.getDetailUrlFromId(movieId, productId, channelId,
                shortVideo);
        URLRequest request = new URLRequest(url);
        Type type = new TypeToken<Response<VipMovie>>() {
        }.getType();
        return URLLoader.getInstance().loadObject(request, type);
    }

    /**
     * Builds the same detail request as getVipMovieDetail but returns the int that
     * loadObjectStatus reports for it instead of the parsed movie.
     */
    public int getVipMovieDetailStatus(String movieId, int productId,
            int channelId, boolean shortVideo) {
        String url = Movie.getDetailUrlFromId(movieId, productId, channelId,
                shortVideo);
        URLRequest request = new URLRequest(url);
        Type type = new TypeToken<Response<VipMovie>>() {
        }.getType();
        return URLLoader.getInstance().loadObjectStatus(request.toString(),
                type);
    }

    /**
     * Passes an empty movie id, so the detail URL comes from productId, channelId and shortVideo
     * alone.
     */
    public Movie getMovieDetail(int productId, int channelId, boolean shortVideo) {
        return URLLoader.getInstance().loadObject(
                Movie.getDetailUrlFromId("", productId, channelId, shortVideo),
                Movie.class);
    }

    public RecommendResponse getMovieRecommendData(int productId, int channelId) {
        return URLLoader.getInstance().loadObject(
                Movie.getMovieRecommendUrl(productId, channelId),
                RecommendResponse.class);
    }

    /**
     * The channelId argument is sent as the "movieId" parameter, with a fixed limit of 12. The VIP
     * reply is then converted into a RecommendResponse.
     */
    public RecommendResponse getVIPMovieRecommendData(int channelId) {
        URLRequest request = new URLRequest(DETAIL_VIP_RELATED_MOVIES_URL, URLRequest.FORMAT_QUERY);
        request.appendQueryParameter("limit", 12);
        request.appendQueryParameter("movieId", channelId);
        Type type = new TypeToken<Response<VipRecommendResponse>>() {
        }.getType();
        return VipRecommendResponseToRecommendResponse(URLLoader.getInstance()
                .loadObject(request.toString(), type));
    }

    /**
     * The URL is built by concatenation. For example, albumId 7, perpage 10, page 2 and movieid 3
     * give "...album.php?albumid=7&perpage=10&page=2&movieid=3".
     */
    public RecommendResponse getAlbumRecommendData(int movieid, int albumId,
            int perpage, int page) {
        return URLLoader.getInstance().loadObject(
                "http://api.pad.video.example/album.php?albumid=" + albumId
                        + "&perpage=" + perpage + "&page=" + page + "&movieid="
                        + movieid, RecommendResponse.class);
    }

    public VipEpisodeList getVipMovieEpisodes(int productId, int channelId,
            boolean shortVideo) {
        String url = Movie
                .getEpisodesUrlFromId(productId, channelId, shortVideo);
        URLRequest request = new URLRequest(url, URLRequest.FORMAT_QUERY);
        Type type = new TypeToken<Response<VipEpisodeList>>() {
        }.getType();
        URLLoader loader = URLLoader.getInstance();
        // The referer is set on the shared loader before the load, so it must come first.
        // channelId fills the page name, as in ".../android/42.html" for 42.
        loader.setReferer(String.format(
                "http://vip.video.example/android/%s.html", channelId));
        return loader.loadObject(request, type);
    }

    public EpisodeList getMovieEpisodes(int productId, int channelId,
            boolean shortVideo) {
        return URLLoader.getInstance().loadObject(
                Movie.getEpisodesUrlFromId(productId, channelId, shortVideo),
                EpisodeList.class);
    }

    public String getMovieDanmu(int productId, int channelId, int point) {
        String text = URLLoader.getInstance().load(
                Movie.getMovieDanmukuUrl(productId, channelId, point));
        // Removes the "danmuobj =" prefix and the last character. For example, "danmuobj
        // ={\"a\":1};" becomes "{\"a\":1}". A space after '=' would stay at the front, and other
        // text is returned unchanged.
        if (text != null && text.startsWith("danmuobj =")) {
            text = text.substring("danmuobj =".length(), text.length() - 1);
        }
        return text;
    }

    public OrderList getOrders(String userId) {
        URLRequest request = new URLRequest(ORDERS_URL, URLRequest.FORMAT_PATH);
        // Minutes since the epoch, so the value changes once a minute. Repeated calls within the
        // same minute produce the same URL.
        request.appendQueryParameter("rand", String.valueOf(System
                .currentTimeMillis() / 1000 / 60));
        request.appendQueryParameter("uid", userId);
        Type type = new TypeToken<Response<OrderList>>() {
        }.getType();
        return URLLoader.getInstance().loadObject(request, type);
    }

    public VipState getVipState(String userId) {
        String url = VIP_URL;
        URLRequest request = new URLRequest(url);
        Logger.info(TAG, "getVipState:userId:" + userId);
        // kkuser is always 1, and the user id is also written to the log.
        request.appendQueryParameter("kkuser", 1);
        request.appendQueryParameter("userid", userId);
        return URLLoader.getInstance().loadObject(request, VipState.class);
    }

    /**
     * Hashes the three values joined in order. For example, "abc", 42 and "az" become
     * md5("abc42az"). A null channel is joined as the text "null".
     */
    public String getSign(String channel, int movieId, String mPlatform) {
        String temp = channel + movieId + mPlatform;
        return CommonUtils.md5(temp);
    }

    public ImeiInfo getImeiInfo(String imei, String channelId, String model,
            String uuid, String userId) {
        URLRequest request = new URLRequest(IMEI_CHECK_VALID_URL);
        request.appendQueryParameter("imei", imei);
        request.appendQueryParameter("channelId", channelId);
        request.appendQueryParameter("model", model);
        // The uuid argument is sent under the parameter name "ignore".
        request.appendQueryParameter("ignore", uuid);
        request.appendQueryParameter("userId", userId);
        request.appendQueryParameter("special", "forallchannel");
        return URLLoader.getInstance().loadObject(request, ImeiInfo.class);
    }

    /**
     * This and the other three lottery methods are synchronized on the instance, so their requests
     * run one at a time.
     */
    public synchronized PriceInfoData getPriceInfo() {
        return URLLoader.getInstance().loadObject(PRICE_INFO_URL,
                PriceInfoData.class);
    }

    public synchronized PriceReportRes reportPriceInfo(String prizeid,
            String phone, String qq, int number) {
        URLRequest request = new URLRequest(PRICE_REPORT_URL);
        request.appendQueryParameter("prizeid", prizeid);
        // phone and qq are sent only when non-empty, so a report can carry either one, both or
        // neither. number is always sent.
        if (!TextUtils.isEmpty(phone)) {
            request.appendQueryParameter("phone", phone);
        }
        if (!TextUtils.isEmpty(qq)) {
            request.appendQueryParameter("qq", qq);
        }
        request.appendQueryParameter("number", String.valueOf(number));
        return URLLoader.getInstance().loadObject(request,
                PriceReportRes.class);
    }

    /**
     * keya is sent in clear, and keyb is the md5 of getPriceKey for the same keya, number and
     * userId. Those three values must match the ones sent alongside, or keyb won't correspond.
     */
    public synchronized PriceLottery getPriceLottery(long keya, int number,
            String userId) {
        URLRequest request = new URLRequest(PRICE_LOTTERY_URL);
        request.appendQueryParameter("keya", String.valueOf(keya));
        request.appendQueryParameter("keyb",
                CommonUtils.md5(getPriceKey(keya, number, userId)));
        request.appendQueryParameter("number", number);
        request.appendQueryParameter("userid", userId);
        return URLLoader.getInstance().loadObject(request, PriceLottery.class);
    }

    /**
     * Joins keya, userId, the fixed string and number in that order. For example, keya 1000,
     * userId "u1" and number 3 give "1000u1" followed by the fixed string and then "3".
     */
    public synchronized String getPriceKey(long keya, int number, String userId) {
        StringBuilder sb = new StringBuilder();
        sb.append(keya);
        sb.append(userId);
        sb.append("PRICE_KEY_SALT_PLACEHOLDER");
        sb.append(number);
        return sb.toString();
    }

    public KonkaUserInfo getKonkaUserInfo(String imei) {
        String mType = "";
        // If encoding fails, mType stays "", and both the URL and the sign are built with an empty
        // model.
        try {
            // 去掉机型名称中的空格后再编码
            mType = URLEncoder.encode(Build.MODEL != null ? Build.MODEL
                    .replaceAll(" ", "") : Build.MODEL, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        StringBuilder sb = new StringBuilder();

        // imei is appended without encoding. The model appears in its already encoded form.
        sb.append(KONKA_USER_URL).append("?imei=").append(imei)
                .append("&mType=").append(mType).append("&sign=");
        // The sign covers the fixed string, imei and the encoded model, the same mType text that
        // goes into the URL.
        String temp = "SIGN_SALT_PLACEHOLDER" + imei + mType;
        sb.append(CommonUtils.md5(temp));

        Type type = new TypeToken<KonkaUserResponse<KonkaUserInfo>>() {
        }.getType();
        // Parsed through loadKonkaResponse with its own wrapper type instead of Response<T>, and
        // cast to the payload class.
        return (KonkaUserInfo) URLLoader.getInstance().loadKonkaResponse(
                sb.toString(), type);
    }

    public boolean getExtraChannelIp() {
        ExtraChannelIpResponse response = URLLoader.getInstance().loadObject(
                EXTRA_CHANNEL_IP_URL, ExtraChannelIpResponse.class);
        // true only for a reply whose canShow is exactly 1. A failed load or any other value gives
        // false.
        return (response != null && response.canShow == 1);
    }

    public ExtraChannelList getExtraChannel() {
        Type type = new TypeToken<Response<ExtraChannelList>>() {
        }.getType();
        return URLLoader.getInstance().loadObject(
                EXTRA_CHANNEL_URL, type);
    }

    /**
     * 检测模块升级
     */
    public ModuleUpdateInfo getModuleUpdateInfo(String sysVer, String engineVer,
            String appVer, int partnerId) {
        // The remaining parameters follow as path segments. partnerId is sent as lowercase hex
        // without padding, so 255 becomes "0xff" and -1 becomes "0xffffffff".
        URLRequest request = new URLRequest(CHECK_MODULE_UPDATE_URL, URLRequest.FORMAT_PATH);
        // 系统版本号
        request.appendQueryParameter("sys_version", sysVer);
        // 下载引擎版本号
        request.appendQueryParameter("downloadengine_version", engineVer);
        // app版本号
        request.appendQueryParameter("app_version", appVer);
        // partnerId 16进制
        request.appendQueryParameter("partnerId",
                "0x" + Integer.toHexString(partnerId));

        return URLLoader.getInstance().loadObject(request,
                ModuleUpdateInfo.class);
    }

    public ChannelDefineList getDefineChannel() {
        return URLLoader.getInstance().loadObject(CHANNEL_DEFINE_URL,
                ChannelDefineList.class);
    }

    public StartupImageInfo getStartupImageInfo() {
        return URLLoader.getInstance().loadObject(START_UP_IMAGE_URL,
                StartupImageInfo.class);
    }

    public TopicBean getTopicInfo() {
        return URLLoader.getInstance().loadObject(TOPIC_LIST_URL,
                TopicBean.class);
    }

    public TopicContentBean getTopicContentInfo(String id) {
        // The id becomes the JSON file name, so "12" requests ".../topic/12.json".
        String url = String.format(Locale.US, TOPIC_URL, id);
        return URLLoader.getInstance().loadObject(String.format(url, id),
                TopicContentBean.class);
    }

    /**
     * Passes movieId as the channelId with a fixed product id and shortVideo false.
     */
    public Movie getHotVideoDetail(int movieId) {
        // TODO 这里是写死的！
        return getMovieDetail(102, movieId, false);
    }

    public MovieSubEpisodeInfo getMovieSubEpisodeInfo(int productId,
            int channelId) {
        return URLLoader.getInstance().loadObject(
                MovieSubEpisodeInfo.getRequestUrlFromId(productId, channelId),
                MovieSubEpisodeInfo.class);
    }

    /**
     * 上传评论
     * 
     * @param uploadInfo 评论内容
     * @return 服务器返回结果
     */
    public CommentReponseInfo updateLoadComment(CommentUploadInfo uploadInfo) {
        // Each field of uploadInfo becomes one name/value pair, with subject_id converted to text.
        // The pairs go to loadObject along with COMMENT_URL.
        URLLoader loader = URLLoader.getInstance();
        List<NameValuePair> valuePairs = new ArrayList<NameValuePair>();
        valuePairs.add(new BasicNameValuePair("subject_id", String
                .valueOf(uploadInfo.subject_id)));
        valuePairs.add(new BasicNameValuePair("subject_title",
                uploadInfo.subject_title));
        valuePairs.add(new BasicNameValuePair("subject_type",
                uploadInfo.subject_type));
        valuePairs.add(new BasicNameValuePair("content", uploadInfo.content));
        valuePairs.add(new BasicNameValuePair("sessionid",
                uploadInfo.sessionid));
        valuePairs.add(new BasicNameValuePair("userid", uploadInfo.userid));
        return loader.loadObject(COMMENT_URL, valuePairs,
                CommentReponseInfo.class);
    }

    /**
     * 排行榜数据
     */
    public RankingInfo loadRankingData() {
        // Follows the same download, cache fallback and background refresh pattern as getCategory,
        // but under the single fixed key "RankingInfo". It catches any Exception and does no
        // error-code check. Returns null when both the download and the cache fail.
        RankingInfo rankingInfo = null;
        URLLoader loader = URLLoader.getInstance();
        final String jsonstr = loader.getJsonString(loader.load(RANKING_LIST_URL));
        Gson gson = loader.getGson();
        if (gson == null) {
            gson = new Gson();
        }
        if (!TextUtils.isEmpty(jsonstr)) {

            try {
                rankingInfo = gson.fromJson(jsonstr, RankingInfo.class);
            } catch (Exception e) {
            }

            // The download gave text that did not parse, so the last stored ranking JSON is used
            // instead.
            if (rankingInfo == null
                    && AppHolder.getInstance().getContext() != null) {
                String cachedJson = AppHolder
                        .getInstance()
                        .getContext()
                        .getSharedPreferences("DataCache",
                                AppHolder.getInstance().getContext().MODE_PRIVATE)
                        .getString("RankingInfo", null);
                if (!TextUtils.isEmpty(cachedJson)) {

                    try {
                        rankingInfo = gson.fromJson(cachedJson, RankingInfo.class);
                    } catch (Exception e) {
                    }
                }
            } else if (rankingInfo != null
                    && AppHolder.getInstance().getContext() != null) {
                // Only text that parsed into a RankingInfo is written, on its own thread, so the
                // caller does not wait for commit().
                new Thread("RankingInfoThread") {
                    @Override
                    public void run() {
                        try {
                            AppHolder
                                    .getInstance()
                                    .getContext()
                                    .getSharedPreferences(
                                            "DataCache",
                                            AppHolder.getInstance().getContext().MODE_PRIVATE)
                                    .edit().putString("RankingInfo", jsonstr)
                                    .commit();
                        } catch (Exception e) {
                        }
                    }
                }.start();
            }
        } else {
            if (AppHolder.getInstance().getContext() != null) {
                String cachedJson = AppHolder
                        .getInstance()
                        .getContext()
                        .getSharedPreferences("DataCache",
                                AppHolder.getInstance().getContext().MODE_PRIVATE)
                        .getString("RankingInfo", null);
                if (!TextUtils.isEmpty(cachedJson)) {

                    try {
                        rankingInfo = gson.fromJson(cachedJson, RankingInfo.class);
                    } catch (Exception e) {
                    }
                }
            }
        }

        return rankingInfo;
    }

    /**
     * Keeps a per-movie counter. An empty or "0" id resets it to 0. A new id is remembered and
     * resets it to 0, ignoring state. The same id adds 1 for true and subtracts 1 for false. For
     * example, starting fresh, ("7",true), ("7",true), ("7",false) leave it at 0, 1 and 0. It is
     * unsynchronized and can go below zero.
     */
    public void oneMoviePlayAdvertisementTimes(String movieId, boolean state) {
        if (!TextUtils.isEmpty(movieId) && !"0".equals(movieId)) {
            if (this.movieId.equals(movieId)) {
                if (!state) {
                    playTwoAdTimes--;
                } else {
                    playTwoAdTimes++;
                }
            } else {
                this.movieId = movieId;
                playTwoAdTimes = 0;
            }
        } else {
            playTwoAdTimes = 0;
        }
    }

    public VideoCaptionList getCaption(String gcid, String cid, String userid) {
        // The three values are inserted without encoding, in the order gcid, cid, userid.
        String url = String.format(CAPTION_URL, gcid, cid, userid);
        URLRequest request = new URLRequest(url);
        return URLLoader.getInstance().loadObject(request,
                VideoCaptionList.class);
    }

    public HotSearchWordData getHotSearchWord() {
        URLRequest request = new URLRequest(
                "http://pad.video.example/android/hot_search_keys.json");
        return URLLoader.getInstance().loadObject(request,
                HotSearchWordData.class);
    }

    public IpInfo getIpInformation(String url) {
        // The url variable is reused to hold the response body.
        url = URLLoader.getInstance().load(url);
        Logger.info("ipInfo", "ipInfo:" + url);
        // The body must contain both '{' and '}'. Anything before the first '{' is dropped, so
        // "var ip = {...}" is parsed as "{...}". Gson parse errors are not caught here.
        if (url != null && url.length() > 0 && url.contains("{")
                && url.contains("}")) {
            String realIpInfo = url.substring(url.indexOf('{'));
            Logger.info("ipInfo", "realIpInfo;" + realIpInfo);
            return new Gson().fromJson(realIpInfo, IpInfo.class);
        } else {
            return null;
        }

    }

    /**
     * A null result or null items give an empty RecommendResponse whose data is never assigned.
     * Otherwise each VIP item becomes a Movie with id, title, poster and score copied over.
     */
    public RecommendResponse VipRecommendResponseToRecommendResponse(
            VipRecommendResponse vipResult) {
        RecommendResponse recomResponse = new RecommendResponse();
        if (vipResult != null && vipResult.items != null) {
            VipRecommendInfo[] vipInfos = vipResult.items;
            Movie[] movies = new Movie[vipInfos.length];
            for (int i = 0; i < vipInfos.length; i++) {
                Movie item = new Movie();
                // movieId is cast to int, and score goes through Double.valueOf.
                item.id = (int) vipInfos[i].movieId;
                item.title = vipInfos[i].movieName;
                item.v_poster = vipInfos[i].image;
                item.score = Double.valueOf(vipInfos[i].score);
                // The fields below are fixed for every converted item: product 1, empty label, not
                // a trailer, movie_type 1.
                item.productId = 1;
                item.label = "";
                item.isTrailer = false;
                item.movie_type = 1;
                movies[i] = item;
            }
            RecommendInfo info = new RecommendInfo();
            info.items = movies;
            recomResponse.data = info;
        }

        return recomResponse;
    }

    public LiveStarInfo getLiveInfo(String movieId){
        // The current time in milliseconds is appended as timestamp, so every call uses a distinct
        // URL. movieId goes into the path unencoded.
        String url = "http://api.movie.video.example/live/star/"+movieId+".json?timestamp="+System.currentTimeMillis();
        return URLLoader.getInstance().loadObject(url, LiveStarInfo.class);
    }
}
