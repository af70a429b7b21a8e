/*
 * Answers GET requests with chart data for the user held in the session attribute currentUser,
 * chosen by the charts_type parameter. The value is routed first by the platform code it contains
 * (yt, tt, fb or ss, tested in that order). That branch builds a query object over the database
 * Connection shared through the servlet context attribute DBConnection. The value is then compared
 * exactly with each chart name, and the matching query's result is printed to the response stream
 * and logged. An unmatched name leaves the response empty, and any exception in the dispatch is
 * logged and becomes a 500 status.
 */
package social.util;

import java.io.IOException;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import social.util.facebook.FacebookDataQuery;
import social.util.slideshare.SlideShareDataQuery;
import social.util.twitter.TwitterDataQuery;
import social.util.youtube.YouTubeDataQuery;

public class ChartsDataGeneratorDispatcher extends HttpServlet {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Metodo eseguito in caso di richieste di tipo "doGet".
	 */
	protected void doGet(HttpServletRequest request,HttpServletResponse response)  throws ServletException, IOException {

		Logger log = Logger.getLogger("ApplicationLog");
		
		// Se si vogliono aggiungere altri richieste personalizzate includere qui i codici con un ELSE-IF

		ServletOutputStream out = response.getOutputStream();

		// getSession() creates a session when none exists, so a request without a logged-in user
		// gets a null bean here; the first call on it then throws NullPointerException, which the
		// catch below turns into a 500.
		CurrentUserBean currentUserBean = (CurrentUserBean) request.getSession().getAttribute("currentUser");

		try {

			// A missing charts_type makes getParameter return null and this contains call throw,
			// which also ends in a 500. The substring test only picks the platform, so a value
			// such as "xx_yt" enters this branch, matches no chart name and produces an empty
			// response.
			if(request.getParameter("charts_type").contains("yt")) {

				// Adesso effettuo i controlli sul tipo di query che devo creare

				YouTubeDataQuery ytQuery = new YouTubeDataQuery((Connection)getServletContext().getAttribute("DBConnection"));

				// The checks in each branch are separate ifs rather than else-ifs, but because the
				// names all differ, at most one matches per request.
				if(request.getParameter("charts_type").equals("all_yt_user_charts")) {

					out.println(ytQuery.getAllYouTubeHistoryCharts(currentUserBean.getYouTubeUsername()));

					log.info("Data charts of 'all_yt_user_charts' related to the user " + currentUserBean.getName() + " " + currentUserBean.getSurName() + " have been generated");

				}
				
				if(request.getParameter("charts_type").equals("user_yt_views_charts")) {

					out.println(ytQuery.getVideosViewsInDetails(currentUserBean.getYouTubeUsername()));

					log.info("Data charts of 'user_yt_views_charts' related to the user " + currentUserBean.getName() + " " + currentUserBean.getSurName() + " have been generated");

				}
				
				if(request.getParameter("charts_type").equals("user_yt_comments_charts")) {
					
					out.println(ytQuery.getVideosCommentsInDetails(currentUserBean.getYouTubeUsername()));

					log.info("Data charts of 'user_yt_comments_charts' related to the user " + currentUserBean.getName() + " " + currentUserBean.getSurName() + " have been generated");
				
				}
				
				if(request.getParameter("charts_type").equals("user_yt_videos_responses_charts")) {
					
					out.println(ytQuery.getVideosResponsesInDetails(currentUserBean.getYouTubeUsername()));

					log.info("Data charts of 'user_yt_videos_responses_charts' related to the user " + currentUserBean.getName() + " " + currentUserBean.getSurName() + " have been generated");
				
				}
				
				if(request.getParameter("charts_type").equals("user_yt_single_video_charts")) {
					
					// Unlike the other YouTube charts, this one is keyed by the video_id request
					// parameter instead of the session user's YouTube username; the user is read
					// only for the log line.
					out.println(ytQuery.getSingleVideoHistoryChartsById(request.getParameter("video_id")));
					
					log.info("Data charts of 'user_yt_single_video_charts' related to the user " + currentUserBean.getName() + " " + currentUserBean.getSurName() + " have been generated");
				
				}

			}
			
			else if(request.getParameter("charts_type").contains("tt")) {

				// Twitter

				TwitterDataQuery ttQuery = new TwitterDataQuery((Connection)getServletContext().getAttribute("DBConnection"));

				if(request.getParameter("charts_type").equals("all_tt_user_charts")) {

					out.println(ttQuery.getAllHistoryTwitterCharts(currentUserBean.getTwitterUsername()));

					log.info("Data charts of 'all_tt_user_charts' related to the user " + currentUserBean.getName() + " " + currentUserBean.getSurName() + " have been generated");

				}

			}
			
			else if(request.getParameter("charts_type").contains("fb")) {

				// Facebook

				FacebookDataQuery fbQuery = new FacebookDataQuery((Connection)getServletContext().getAttribute("DBConnection")); 

				if(request.getParameter("charts_type").equals("all_fb_user_charts")) {
					
					// Facebook data is looked up by the user's Facebook id rather than by a
					// username.
					out.println(fbQuery.getAllHistoryFacebookCharts(currentUserBean.getFacebookId()));
					
					log.info("Data charts of 'all_fb_user_charts' related to the user " + currentUserBean.getName() + " " + currentUserBean.getSurName() + " have been generated");

				}
				
			}
			
			else if(request.getParameter("charts_type").contains("ss")) {
				
				// Slideshare
				
				SlideShareDataQuery ssQuery = new SlideShareDataQuery((Connection)getServletContext().getAttribute("DBConnection"));
				
				// Every SlideShare chart except the single-slide one is keyed by the session
				// user's SlideShare username.
				if(request.getParameter("charts_type").equals("all_ss_user_charts")) {
					
					out.println(ssQuery.getAllSlideShareHistoryCharts(currentUserBean.getSlideShareUsername()));

					log.info("Data charts of 'all_ss_user_charts' related to the user " + currentUserBean.getName() + " " + currentUserBean.getSurName() + " have been generated");

				}
				
				if(request.getParameter("charts_type").equals("user_ss_views_charts")) {
					
					out.println(ssQuery.getSlidesViewsInDetails(currentUserBean.getSlideShareUsername()));

					log.info("Data charts of 'user_ss_views_charts' related to the user " + currentUserBean.getName() + " " + currentUserBean.getSurName() + " have been generated");

				}
				
				if(request.getParameter("charts_type").equals("user_ss_downloads_charts")) {
					
					out.println(ssQuery.getSlidesDownloadsInDetails(currentUserBean.getSlideShareUsername()));

					log.info("Data charts of 'user_ss_downloads_charts' related to the user " + currentUserBean.getName() + " " + currentUserBean.getSurName() + " have been generated");

				}
				
				if(request.getParameter("charts_type").equals("user_ss_favorites_charts")) {
					
					out.println(ssQuery.getSlidesFavoritesInDetails(currentUserBean.getSlideShareUsername()));

					log.info("Data charts of 'user_ss_favourites_charts' related to the user " + currentUserBean.getName() + " " + currentUserBean.getSurName() + " have been generated");

				}
				
				if(request.getParameter("charts_type").equals("user_ss_comments_charts")) {
					
					out.println(ssQuery.getSlidesCommentsInDetails(currentUserBean.getSlideShareUsername()));

					log.info("Data charts of 'user_ss_comments_charts' related to the user " + currentUserBean.getName() + " " + currentUserBean.getSurName() + " have been generated");

				}
				
				if(request.getParameter("charts_type").equals("user_ss_single_slide_charts")) {
					
					// slide_id must be a decimal long; a missing or non-numeric value makes
					// Long.parseLong throw NumberFormatException, which is caught below and
					// answered with a 500.
					out.println(ssQuery.getSingleSlideHistoryChartsById(Long.parseLong(request.getParameter("slide_id"))));

					log.info("Data charts of 'user_ss_single_slide_charts' related to the user " + currentUserBean.getName() + " " + currentUserBean.getSurName() + " have been generated");

				}
				
			}

		} catch(Exception e) {

			log.error("Error rised during the generation of the charts data!", e);
			// Only the status code is sent; the exception itself goes to the log, not to
			// sendError.
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

		}

	}

}
