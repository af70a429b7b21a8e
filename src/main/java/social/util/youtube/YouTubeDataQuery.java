/*
 * Turns daily YouTube statistics stored in SQL tables into plain-text chart blocks. Each block
 * holds a start date, an id line, a 'title,,,label' line, a comma-separated series with one value
 * per day, and a summary line, and ends with ';'. The public methods either join several blocks
 * (user history, single-video history) or emit one block per video (details). The series builders
 * fill missing days with zeros and pad the tail up to the reference day kept in calendar. Summary
 * lines come from aggregate queries or from addChartInformation, and a failure usually turns the
 * affected block into an empty string.
 */
package social.util.youtube;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

import social.util.DecimalFormatter;
import social.util.TextUtil;

public class YouTubeDataQuery {
	private Logger log = Logger.getLogger("ApplicationLog");
	/**
	 * Shared by every query in this class; statements are opened and closed on it, but the
	 * connection itself is never closed here.
	 */
	private Connection conn = null;
	/**
	 * Fixed once at construction; every series is padded with zero days up to this date, so an
	 * instance kept past midnight still pads to the old day.
	 */
	private Calendar calendar = null;

	public YouTubeDataQuery(Connection DBconnection) {
		this.conn = DBconnection;
		// reference day: yesterday at midnight
		calendar = new GregorianCalendar();
		// HOUR is the 12-hour field, so with AM_PM set to AM below this gives 00:00 of today
		// before stepping back one day.
		calendar.set(Calendar.HOUR, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.AM_PM, Calendar.AM);
		calendar.add(Calendar.DATE, -1);
	}

	/**
	 * Blocks come in a fixed order: uploads, views, comments, responses, friendships, favorites. A
	 * block whose builder fails adds an empty string, and the remaining blocks are still produced.
	 */
	public String getAllYouTubeHistoryCharts(String username) {
		String allHistoryCharts = getAllVideoUploadChart(username);
		allHistoryCharts += getAllVideoViewsChart(username);
		allHistoryCharts += getAllVideoCommentsChart(username);
		allHistoryCharts += getAllVideoResponsesChart(username);
		allHistoryCharts += getAllUserFriendsChart(username);
		allHistoryCharts += getAllUserFavoritesChart(username);
		log.info("Charts data related to the YouTube 'Main History' of the user with username '"
				+ username + "', have been generated!");
		return allHistoryCharts;
	}

	private String getAllVideoViewsChart(String username) {
		return getAllVideosChart("yt_view", username, "Videos views", "Views");
	}

	private String getAllVideoResponsesChart(String username) {
		return getAllVideosChart("yt_video_response", username,
				"Video responses", "Videos");
	}

	private String getAllVideoCommentsChart(String username) {
		return getAllVideosChart("yt_comment", username, "Videos comments",
				"Comments");
	}

	private String getAllUserFriendsChart(String username) {
		return getYouTubeGeneralChart("yt_friend", username,
				"User friendships", "Friendships");
	}

	private String getAllUserFavoritesChart(String username) {
		return getYouTubeGeneralChart("yt_favorite", username,
				"User Favorites", "Favorites");
	}
	
	/**
	 * Builds three blocks for one video, in this order: views, comments, responses.
	 */
	public String getSingleVideoHistoryChartsById(String videoId) {
		String singleVideoCharts = getSingleVideoViewsChart(videoId);		
		singleVideoCharts += getSingleVideoCommentsChart(videoId);
		singleVideoCharts += getSingleVideoResponseChart(videoId);		
		log.info("Charts data related to the YouTube video with id='" + videoId
				+ "', have been generated!");
		return singleVideoCharts;
	}
	private String getSingleVideoViewsChart(String videoId) {
		return getSingleVideoChart("yt_view", videoId, "Video views", "Views");
	}
	
	private String getSingleVideoResponseChart(String videoId) {
		return getSingleVideoChart("yt_video_response", videoId,"Video Responses", "Videos");
	}	
	
	private String getSingleVideoCommentsChart(String videoId) {
		return getSingleVideoChart("yt_comment", videoId, "Video comments",	"Comments");
	}
	
	private String getSingleVideoChart(String tableName, String videoId, String chartTitle,
			String yAxisLabel) {
		// A whole-day gap is the millisecond difference rounded to days, so a day of 23 or 25 hours
		// (a daylight-saving change) still counts as one.
		final long MILLSECS_PER_DAY = 24 * 60 * 60 * 1000;
		String dataChart = "";
		PreparedStatement stmt;
		try {
			// Yields one row per date in ascending order, and a row whose type_value is 'init'
			// reads as 0. The table name is concatenated into the SQL, while the video id is
			// bound.
			stmt = conn.prepareStatement("SELECT date, CASE WHEN type_value='init' THEN '0' ELSE SUM(value) END AS value FROM "
							+ tableName
							+ " "
							+ "WHERE video_id =? "
							+ "GROUP BY date ORDER BY date ASC");
			stmt.setString(1, videoId);
			ResultSet rs = stmt.executeQuery();
			Date previousDate = null;
			int currValue = 0;
			while (rs.next()) { // if the ResultSet is empty, the resulting
								// chart
								// will be also empty
				if (rs.isFirst()) {
					previousDate = rs.getDate(1);
					
					// Header: the start date, then the '<label>_table' id line, then the title
					// line, followed directly by the first value with no separator.
					dataChart = previousDate + "\n";
					dataChart += yAxisLabel + "_table\n";

					currValue = rs.getInt(2);
					dataChart += chartTitle + ",,," + yAxisLabel + "\n"
							+ currValue;

				} else {
					dataChart += ","; // separator (at the beginning of the
										// String!)

					currValue = rs.getInt(2);
					Date tempDate = rs.getDate(1);
					long dateDifference = Math.round((tempDate.getTime() - previousDate
							.getTime()) / (double) MILLSECS_PER_DAY);
					// Gap filling example: Jan 1 with value 5, then Jan 4 with value 3, gives a
					// difference of 3. The loop adds '0,' twice before 3, so with the ',' above
					// the series reads '5,0,0,3'.
					if (dateDifference != 1) {
						for (int i = 1; i < dateDifference; i++)
							dataChart += "0,";
						dataChart += currValue;
					} else
						dataChart += currValue;

					previousDate = tempDate;
				}
			}
			stmt.close();
			if (previousDate != null) { // needed to fill the missing tail
										// while the YouTube data have not
										// been updated yet!

				long dateDifference = Math.round((calendar.getTimeInMillis() - previousDate
						.getTime()) / (double) MILLSECS_PER_DAY);
				// This counts the days from the last stored date to the reference day. A last row
				// dated two days before yesterday adds ',0,0'. A row dated yesterday or later
				// gives 0 or less, so nothing is added.
				if (dateDifference !=0){
					for (int i = 0; i < dateDifference; i++) {
						dataChart += ",";
						dataChart += "0";
					}			
				}
				
				// The summary line comes from addChartInformation. If that throws, the catch below
				// replaces the whole block with an empty string.
				dataChart += "\n";
				// add new line with chart details
				dataChart += addChartInformation(videoId, tableName)+";";
			}
			return dataChart;
		} catch (Exception e) {
			log.error("Error arises during the generation of the sequences of data"
					+ " needed to render histories charts");
			// A failure inside the summary query discards the series that was already built.
			dataChart = "";
		}
		return dataChart;
		
	}


		/**
		 * Counts the user's uploads per upload day, then appends the summary line
		 * 'total,max,min,mean,lastUploadDate;'.
		 */
		private String getAllVideoUploadChart(String username) {		
		String chart="";
		PreparedStatement stmt;
		try {
			chart = youTubeDataChart("SELECT date_up, COUNT(*) FROM yt_video_info "
					+ "WHERE username=? "
					+ "GROUP BY date_up ORDER BY date_up ASC", "yt_video_info",
					"Videos uploads", "Videos", username);
			
			// min is 0 when the days since the first upload differ from the number of upload days,
			// meaning some day had no upload. mean divides total uploads by the days since the
			// first upload up to today; for example, 6 uploads over 3 days gives 2.
			stmt = conn.prepareStatement("Select SUM(num_up), MAX(num_up) AS max_upload, "
							+"CASE WHEN (datediff(CURDATE(), MIN(date_up))) <> COUNT(date_up) THEN '0' ELSE MIN(num_up) END "
							+"AS min_upload, (SUM(num_up)/(DATEDIFF(CURDATE(),MIN(date_up)))) AS mean_upload, MAX(date_up) "
							+"AS last_upload FROM (SELECT date_up, COUNT(*) AS num_up FROM yt_video_info "
							+"WHERE username=? GROUP BY date_up) AS slides_uploads");
			stmt.setString(1, username);
			ResultSet rs = stmt.executeQuery();
			// An aggregate query without GROUP BY returns one row even when the user has no
			// uploads, so this branch normally runs. Its NULLs then read as 0 and null.
			if (rs.next())
				chart += rs.getInt(1) + "," + rs.getInt(2) + "," + rs.getInt(3)+ "," + DecimalFormatter.format(rs.getDouble(4)) + "," + rs.getDate(5) + ";";
			stmt.close();
			
		} catch (Exception e) {
			log.error("Error arises during the generation of the sequences of data"
					+ " needed to render the history charts related to the videos uploads of a user");
			chart = "";
		}
		return chart;
	}

	/**
	 * Generic series builder. It binds each parameter to the placeholders in order and expects
	 * rows of (date, int value) ascending by date. It returns the header plus the series ending in
	 * a newline, or '' for no rows. Callers append the summary line.
	 */
	private String youTubeDataChart(String query, String tableName,
			String chartTitle, String yAxisLabel, String... parameters) {
		final long MILLSECS_PER_DAY = 24 * 60 * 60 * 1000;
		String chart = "";
		PreparedStatement stmt;
		try {
			stmt = conn.prepareStatement(query);
			for (int i = 0; i < parameters.length; i++)
				stmt.setString(i + 1, parameters[i]);
			ResultSet rs = stmt.executeQuery();
			Date previousDate = null;
			int value = 0;
			Date tempDate = null;
			while (rs.next()) {
				tempDate = rs.getDate(1);
				value = rs.getInt(2);
				if (rs.isFirst()) {
					previousDate = tempDate;
					// The id line here is the bare table name, unlike the '<label>_table' line
					// written by getSingleVideoChart.
					chart = tempDate + "\n" + tableName + "\n" + chartTitle
							+ ",,," + yAxisLabel + "\n" + value;
				} else {
					
					long dateDifference = Math.round((tempDate.getTime() - previousDate
							.getTime()) / (double) MILLSECS_PER_DAY);
					// The ',' for this row was already appended after the previous row, so a 3-day
					// gap adds '0,0,' and then the value.
					if (dateDifference !=1){
						for (int i = 1; i < dateDifference; i++)
							chart += "0,";
						chart += value;
					}else
						chart += value;
				}

				// Only the last row pads zero days up to the reference day and ends the series
				// line; every other row appends the separator for the next value.
				if (rs.isLast()) {
					long dateDifference = Math.round((calendar.getTimeInMillis() - tempDate
							.getTime()) / (double) MILLSECS_PER_DAY);
					for (int i = 0; i < dateDifference; i++)
						chart += ",0";
					chart += "\n";
				} else
					chart += ",";
				
				previousDate = tempDate;
			}
			stmt.close();
			
			// On a failure the partial string is dropped and "" is returned.
			return chart;
		} catch (Exception e) {
			log.error("Error arises during the generation of the sequences of data"
					+ " needed to render histories charts");
			chart = "";
		}
		return chart;
	}

	/**
	 * Per-video view series for the user's videos; see queryYouTubeDetails.
	 */
	public String getVideosViewsInDetails(String username) {
		return queryYouTubeDetails(username,
				"yt_view", "Views");
	}

	public String getVideosCommentsInDetails(String username) {
		return queryYouTubeDetails(username,
				"yt_comment", "Comments");
	}

	public String getVideosResponsesInDetails(String username) {
		return queryYouTubeDetails(username,
				"yt_video_response", "Video responses");
	}

	/**
	 * Emits one block per video. Rows of a video arrive together in date order, so a change of
	 * video id closes the previous block (tail padding, newline, summary line, ';') and opens a
	 * new header. The T1 subquery leaves out videos with only 'init' rows, and the inner join
	 * keeps only videos whose yt_video_info row has the given username.
	 */
	private String queryYouTubeDetails(String username, String tableName,
			String yAxisLabel) {
		final long MILLSECS_PER_DAY = 24 * 60 * 60 * 1000;
		String charts = "";
		PreparedStatement stmt;
		try {
			String query = "Select T3.video_id, T3.value,T3.date, T4.title, T4.description, T4.video_link, T4.video_thumb "
					+ "FROM (Select T2.video_id, T2.date, T2.value From "
					+ "(Select distinct(video_id) From "
					+ tableName
					+ " where type_value<>'init' group by video_id order by sum(value) desc)as T1 "
					+ "left JOIN (Select video_id, date, case when type_value='init' then '0' else value end as value "
					+ "From "
					+ tableName
					+ " group by video_id, date) as T2 "
					+ "ON T1.video_id=T2.video_id) as T3 inner "
					+ "JOIN (Select * from yt_video_info  where username=?) as T4 "
					+ "ON T3.video_id=T4.video_id "
					// rows of one video together and by date, the videos with most growth first
					+ "ORDER BY (Select sum(value) From " + tableName + " where type_value<>'init' and video_id=T3.video_id) desc, "
					+ "T3.video_id, T3.date";

			
			stmt = conn.prepareStatement(query);
			stmt.setString(1, username);
			ResultSet rs = stmt.executeQuery();
			Date previousDate = null;
			int currValue = 0;
			String currVideo = null;
			Date firstDate = null;

			while (rs.next()) {
				// currVideo is null on the first row, so no previous block is closed then.
				if (!rs.getString(1).equals(currVideo)) { 
					//add new "file" with data related to a video
					if (currVideo != null) {
						long dateDifference = Math.round((calendar.getTimeInMillis() - previousDate
								.getTime()) / (double) MILLSECS_PER_DAY);
						if (dateDifference !=0){
							for (int i = 0; i < dateDifference; i++) {
								charts += ",";
								charts += "0";
							}
						}						
						charts += "\n";
						charts += addChartInformation(currVideo, tableName); //add new line with chart details
						charts += ";";
					}

					// Each block starts at that video's own first date, so the series of different
					// videos can have different lengths.
					firstDate = rs.getDate(3);
					previousDate = firstDate;
					charts += firstDate + "\n";
				
					currVideo = rs.getString(1);
					charts += currVideo + "_" + tableName + "\n";
					// The title line always carries the literal 'test_title'; the video's real
					// title is written in the summary line instead.
					charts += "test_title" + ",,," + yAxisLabel + "\n";					
					currValue = rs.getInt(2);
					charts += currValue;

				} else {
					charts += ","; // separator (at the beginning of the
										// String!)

					currValue = rs.getInt(2);
					Date tempDate = rs.getDate(3);
					long dateDifference = Math.round((tempDate.getTime() - previousDate
							.getTime()) / (double) MILLSECS_PER_DAY);
					// This is the same gap rule as in getSingleVideoChart: a difference of n days
					// inserts n-1 zeros.
					if (dateDifference != 1){ //non consecutive dates, the missing days are filled with zeros
						for (int i = 1; i < dateDifference; i++)
							charts += "0,";		
						charts += currValue;
					} else //two consecutive dates
						charts += currValue;

					previousDate = tempDate;
				}
			}
			stmt.close();

			// This closes the block of the last video. It is skipped when no row was read, so an
			// empty result yields ''.
			if (previousDate != null) { // needed to fill the missing tail
										// while the YouTube data have not been
										// updated yet!
				long dateDifference = Math.round((calendar.getTimeInMillis() - previousDate
						.getTime()) / (double) MILLSECS_PER_DAY);	
				if (dateDifference !=0){
					for (int i = 0; i < dateDifference; i++) {
						charts += ",";
						charts += "0";
					}
				}
			
				charts += "\n";
				// add new line with chart details
				charts += addChartInformation(currVideo, tableName);
				charts += ";";
			}
			return charts;
		} catch (Exception e) {
			log.error("Error arises during the generation of the sequences of data"
					+ " needed to render histories charts");
			charts = "";
		}
		return charts;
	}
	// add details about a video as a single line
	private String addChartInformation(String videoId, String tableName) throws SQLException {
		// Builds 'title,link,thumb,total,max,min,mean,lastDate' for one video, taking each part
		// from its own query. Any SQLException is logged and rethrown, so the calling builder
		// drops its whole output.
		String chartInfo = "";
		try {
			PreparedStatement stmtChartInfo = conn
					.prepareStatement("Select title, video_link, video_thumb FROM yt_video_info WHERE video_id=?");
			stmtChartInfo.setString(1, videoId);
			ResultSet rs = stmtChartInfo.executeQuery();
			rs.next();
			// The title goes through TextUtil.adjustText, while the link and thumbnail are written
			// as read.
			chartInfo += TextUtil.adjustText(rs.getString(1)) + ","			
					+ rs.getString(2) + "," + rs.getString(3) + ",";
			stmtChartInfo.close();
			
			
			// get cumulative value
			stmtChartInfo = conn.prepareStatement("Select sum(value) from "
					+ tableName
					+ " where type_value<>'init' and video_id=?");
			stmtChartInfo.setString(1, videoId);
			rs = stmtChartInfo.executeQuery();
			rs.next();
			chartInfo += rs.getInt(1) + ",";
			stmtChartInfo.close();

			// get the max value over the number of days
			stmtChartInfo = conn.prepareStatement("Select MAX(value) FROM "
					+ tableName + " WHERE type_value<>'init' and video_id=?");
			stmtChartInfo.setString(1, videoId);
			rs = stmtChartInfo.executeQuery();
			rs.next();
			chartInfo += rs.getInt(1) + ",";
			stmtChartInfo.close();

			// get min and mean value over the number of days

			stmtChartInfo = conn
					.prepareStatement("SELECT DATE_ADD(MIN(date), INTERVAL 1 DAY) FROM "
							+ tableName
							+ " WHERE video_id=?");
			stmtChartInfo.setString(1, videoId);
			rs = stmtChartInfo.executeQuery();
			rs.next();
			// This is the day after the earliest stored date for the video; min and mean below
			// count days from it.
			Date minDate = rs.getDate(1);
			stmtChartInfo.close();

			// min is 0 unless the number of non-init rows equals the days from minDate to today.
			// For example, with minDate three days before today, 3 rows give the true minimum and
			// 2 rows give 0. mean is the total divided by those days.
			stmtChartInfo = conn.prepareStatement("Select  CASE  WHEN DATEDIFF(CURDATE(),'"
					+ minDate
					+ "') <> COUNT(date) THEN '0' "
					+ "ELSE  MIN(value) END, (SUM(value)/(DATEDIFF(CURDATE(),'"
					+ minDate
					+ "'))) AS mean_value "
					+ "FROM "
					+ tableName
					+ " WHERE video_id=? AND type_value<>'init'");
			stmtChartInfo.setString(1, videoId);
			rs = stmtChartInfo.executeQuery();
			rs.next();
			chartInfo += rs.getInt(1)+ ","+DecimalFormatter.format(rs.getDouble(2));
			stmtChartInfo.close();
	

			// get last update over the number of days
			stmtChartInfo = conn.prepareStatement("Select max(date) FROM "
					+ tableName + " " + "WHERE type_value<>'init' and video_id=?");
			stmtChartInfo.setString(1, videoId);
			rs = stmtChartInfo.executeQuery();
			rs.next();
			// The last update is the latest non-init date, so an 'init' row alone never counts as
			// an update.
			chartInfo += "," + rs.getDate(1);
			stmtChartInfo.close();

		} catch (SQLException e) {
			log.error("Error arises adding detailed information related to a single video!");
			throw e;
		}
		return chartInfo;
	}

	/**
	 * Sums the table per day over all of the user's videos through the yt_video_info join, forcing
	 * the user's earliest date to 0 as the baseline. username is bound twice: once for the
	 * min(date) subquery and once for the outer WHERE.
	 */
	private String getAllVideosChart(String tableName, String username,
			String tableTitle, String yAxisLabel) {

		String cumulativeChartDetails = youTubeDataChart(
				"SELECT date, CASE WHEN date=(select min(date) FROM "
						+ tableName
						+ " AS T3 LEFT JOIN yt_video_info AS T4 "
						+ "ON T3.video_id=T4.video_id "
						+ "WHERE T4.username=?) THEN '0' else sum(value) END AS value "
						+ "FROM "
						+ tableName
						+ " AS T1 LEFT JOIN yt_video_info AS T2 ON T1.video_id=T2.video_id "
						+ "WHERE T2.username=? GROUP BY date ORDER BY date ASC", tableName,
				tableTitle, yAxisLabel, username, username);

		PreparedStatement stmt;
		try {
			// The summary's start date is the day after the first stored date of any of the user's
			// videos.
			stmt = conn
					.prepareStatement("SELECT DATE_ADD(MIN(date), INTERVAL 1 DAY) AS starting_date FROM "
							+ tableName
							+ " AS T1 LEFT JOIN yt_video_info AS T2 "
							+ "ON T1.video_id = T2.video_id WHERE username=?");
			stmt.setString(1, username);
			ResultSet rs = stmt.executeQuery();
			rs.next();		

			// The same summary layout as the other charts. The block ends with ",more_details;".
			stmt = conn
					.prepareStatement("SELECT SUM(value), MAX(value) AS max_daily_value, CASE WHEN (DATEDIFF(CURDATE(),'"
							+ rs.getDate(1)
							+ "')) <> COUNT(date) "
							+ "THEN '0' ELSE  MIN(value)\tEND AS min_value , (SUM(value)/(DATEDIFF(CURDATE(),'"
							+ rs.getDate(1)
							+ "'))) AS mean_value, MAX(date) AS last_update FROM "
							+ "(SELECT date, SUM(value)  "
							+ "AS value FROM "
							+ tableName
							+ " AS T1 LEFT JOIN yt_video_info AS T2 ON T1.video_id=T2.video_id  "
							+ "WHERE T2.username=? AND type_value<>'init' GROUP BY date "
							+ "ORDER BY date ASC) AS daily_value");
			stmt.setString(1, username);
			// The first statement is closed only after rs.getDate(1) has been read into the second
			// query's text, which is why this close comes after prepareStatement.
			rs.getStatement().close();
			rs = stmt.executeQuery();
			rs.next();

			// The summary fields are the total, the best day, the worst day (0 if any day is
			// missing), the mean per day since the start date, and the last update. Only this
			// builder ends its block with ',more_details;'.
			cumulativeChartDetails += rs.getInt(1) + "," + rs.getInt(2) + ","
					+ rs.getInt(3) + "," + DecimalFormatter.format(rs.getDouble(4)) + "," + rs.getDate(5)
					+ ",more_details;";
			stmt.close();
			
		} catch (SQLException e) {
			log.error("Error arises during the generation of the sequences "
					+ "of data needed to render histories charts related to a TNG variable");
			// Only SQLException is caught here. youTubeDataChart handles its own errors, so its
			// series can be '' while the summary line still appears.
			cumulativeChartDetails = "";
		}
		return cumulativeChartDetails;

	}

	/**
	 * Works like getAllVideosChart, but for tables keyed directly by username, such as friendships
	 * and favorites. There is no join, 'init' rows read as 0, and the summary ends with a plain
	 * ';'.
	 */
	private String getYouTubeGeneralChart(String tableName, String username,
			String tableTitle, String yAxisLabel) {
		String dataChart = youTubeDataChart(
				"SELECT date, CASE WHEN type_value='init' THEN '0' ELSE SUM(value) END AS value FROM "
						+ tableName
						+ " "
						+ "WHERE username=? GROUP BY date ORDER BY date ASC",
				tableName, tableTitle, yAxisLabel, username);
		PreparedStatement stmt;

		try {

			stmt = conn
					.prepareStatement("SELECT DATE_ADD(MIN(date), INTERVAL 1 DAY) AS starting_date FROM "
							+ tableName
							+ " "
							+ "WHERE username=?");
			stmt.setString(1, username);
			ResultSet rs = stmt.executeQuery();
			rs.next();
	
			stmt = conn
					.prepareStatement("SELECT SUM(value), MAX(value) AS max_daily_value, CASE WHEN (DATEDIFF(CURDATE(),'"
							+ rs.getDate(1)
							+ "')) <> COUNT(date) "
							+ "THEN '0' ELSE  MIN(value)\tEND AS min_value , (SUM(value)/(DATEDIFF(CURDATE(),'"
							+ rs.getDate(1)
							+ "'))) "
							+ "AS mean_value, MAX(date) AS last_update FROM (SELECT date, SUM(value)  AS value "
							+ "FROM "
							+ tableName
							+ " "
							+ "WHERE username=? AND type_value<>'init' GROUP BY date "
							+ "ORDER BY date ASC) AS daily_value");
			stmt.setString(1, username);
			rs.getStatement().close();
			rs = stmt.executeQuery();
			rs.next();

			// The summary layout matches the other builders: total, maximum, minimum (0 on any
			// missing day), mean per day and last update.
			dataChart += rs.getInt(1) + "," + rs.getInt(2) + "," + rs.getInt(3) + ","+DecimalFormatter.format(rs.getDouble(4))+","+ rs.getDate(5) + ";";
			stmt.close();
			
		} catch (SQLException e) {
			log.error("Error arises during the generation of the sequences "
					+ "of data needed to render histories charts related to a TNG variable");
			// On failure the series from youTubeDataChart is dropped too, so the block is empty as
			// a whole.
			dataChart = "";
		}
		return dataChart;
	}

}
