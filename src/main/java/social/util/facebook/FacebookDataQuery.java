package social.util.facebook;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

import social.util.DecimalFormatter;

/**
 * 
 * A collection of methods that can be used to extract data from the Facebook
 * local database
 * 
 */
public class FacebookDataQuery {

	private Connection dbConn = null;
	private Calendar calendar = null;
	private Logger log = Logger.getLogger("ApplicationLog");

	/**
	 * @param dBconnection
	 *            connection to the local database
	 */
	public FacebookDataQuery(Connection dBconnection) {
		this.dbConn = dBconnection;
		this.calendar = new GregorianCalendar();
		calendar.set(Calendar.HOUR, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.AM_PM, Calendar.AM);
		// last day considered is the previous one
		calendar.add(Calendar.DAY_OF_MONTH, -1);

	}

	public String getAllHistoryFacebookCharts(String userId) {
		String allHistoryCharts = "";
		// concatenate all the different data required to get the
		// Facebook
		// "Main History Charts"
		allHistoryCharts = allHistoryCharts + this.getPostsDoneChart(userId);
		allHistoryCharts = allHistoryCharts + this.getPostsCommentsChart(userId);
		allHistoryCharts = allHistoryCharts + this.getPostsTagsDoneChart(userId);
		allHistoryCharts = allHistoryCharts + this.getPostsTagsReceivedChart(userId);
		allHistoryCharts = allHistoryCharts + this.getStatusUpdatesChart(userId);
		allHistoryCharts = allHistoryCharts + this.getLikesUpdatesChart(userId);
		allHistoryCharts = allHistoryCharts + this.getFriendsUpdatesChart(userId);
		allHistoryCharts = allHistoryCharts + this.getGroupsUpdatesChart(userId);
		allHistoryCharts = allHistoryCharts + this.getAlbumsUploadsChart(userId);
		allHistoryCharts = allHistoryCharts + this.getPagesFanUpdatesChart(userId);
		allHistoryCharts = allHistoryCharts + this.getLinksUpdatesChart(userId);
		allHistoryCharts = allHistoryCharts + this.getEventsJoinedChart(userId);
		allHistoryCharts = allHistoryCharts + this.getPhotosUpdatesChart(userId);
		allHistoryCharts = allHistoryCharts + this.getPhotosTagsUpdatesChart(userId);
		allHistoryCharts = allHistoryCharts + this.getVideosUploadsChart(userId);
		allHistoryCharts = allHistoryCharts + this.getVideosTagsUpdatesChart(userId);
		log.info("Charts data related to the Facebook 'Main History' of the user with id " + "'" + userId
				+ "', have been generated!");
		return allHistoryCharts;
	}

	private String getStatusUpdatesChart(String userId) {
		String chart = "";

		/*
		 * number of statuses updates for each day
		 */
		try {
			chart = this.facebookDataChart("SELECT date_up, COUNT(*) FROM fb_status "
					+ " WHERE user_id=?" + " GROUP BY date_up "
					+ " ORDER BY date_up ASC", userId, "fb_status_update", "Updates of status from wall", "Status");

			if (!chart.equals("")) {
				/*
				 * means that there are some data for this chart and therefore a
				 * statistics table should be added to the chart
				 */
				PreparedStatement stmt = this.dbConn.prepareStatement("Select SUM(num_up), "
						+ "MAX(num_up) AS max_daily_updates, "
						+ "CASE WHEN (datediff(CURDATE(), MIN(date_up))) <> COUNT(date_up) THEN '0' "
						+ "ELSE MIN(num_up) END AS min_daily_updates, "
						// attention, we calculate the mean on which are the
						// number of days to use in the average
						+ "(SUM(num_up)/(DATEDIFF(CURDATE(),MIN(date_up)))) AS mean_daily_update, "
						+ "MAX(date_up) AS last_update FROM (SELECT date_up, COUNT(*) AS num_up"
						// as for the above query the aim is to have the number
						// of the
						// updates done for each day
						+ " FROM fb_status WHERE user_id=?" + " GROUP BY date_up) AS status_updates");
				stmt.setString(1, userId);
				ResultSet rs = stmt.executeQuery();
				if (rs.next()) {
					chart = chart + rs.getInt(1) + "," // SUM(...)
							+ rs.getInt(2) + "," // MAX(...)
							+ rs.getInt(3) + "," // MIN(...)
							+ DecimalFormatter.format(rs.getDouble(4)) + "," // mean
							+ rs.getDate(5) + ";"; // MAX(date_up)
				}
				stmt.close();
			}
		} catch (Exception e) {
			log.error("Error arises during the generation of the chart data related to the " + "'" + "Status Updates" + "'");
		}

		return chart;
	}

	private String getLinksUpdatesChart(String userId) {
		String chart = "";
		try {
			chart = this.facebookDataChart("SELECT created_time, COUNT(*) FROM fb_link "
					+ " WHERE user_id=?" + " GROUP BY created_time "
					+ " ORDER BY created_time ASC", userId, "fb_link_update", "Posted Links", "Links");

			if (!chart.equals("")) {
				/*
				 * means that there are some data for this chart and therefore a
				 * statistics table should be added to the chart
				 */
				PreparedStatement stmt = this.dbConn.prepareStatement("Select SUM(num_up), "
						+ "MAX(num_up) AS max_daily_updates, "
						+ "CASE WHEN (datediff(CURDATE(), MIN(created_time))) <> COUNT(created_time) THEN '0' "
						+ "ELSE MIN(num_up) END AS min_daily_updates, "
						// attention, we calculate the mean on which are the
						// number of days to use in the average
						+ "(SUM(num_up)/(DATEDIFF(CURDATE(),MIN(created_time)))) AS mean_daily_update, "
						+ "MAX(created_time) AS last_update FROM (SELECT created_time, COUNT(*) AS num_up"
						// as for the above query the aim is to have the number
						// of the
						// updates done for each day
						+ " FROM fb_link WHERE user_id=?"
						+ " GROUP BY created_time) AS links_updates");
				stmt.setString(1, userId);
				ResultSet rs = stmt.executeQuery();
				if (rs.next()) {
					chart = chart + rs.getInt(1) + "," // SUM(...)
							+ rs.getInt(2) + "," // MAX(...)
							+ rs.getInt(3) + "," // MIN(...)
							+ DecimalFormatter.format(rs.getDouble(4)) + "," // mean
							+ rs.getDate(5) + ";"; // MAX(created_time)
				}
				stmt.close();
			}
		} catch (Exception e) {
			log.error("Error arises during the generation of the chart data related to the " + "'" + "Links Updates" + "'");
		}

		return chart;
	}

	private String getPostsCommentsChart(String userId) {
		String chart = "";

		try {
			chart = this.facebookDataChart("SELECT T1.created, COUNT(*) "
					+ "FROM fb_comment as T1 " + "JOIN fb_post as T2 " + "ON T1.post_id=T2.post_id "
					+ "WHERE T2.source_id=? "
					+ "GROUP BY T1.created ORDER BY T1.created ASC", userId, "fb_post_comment", "Comments to posts", "Comments");
			// The aim of this query is to extract from the "fb_comment" table
			// the number of comments related
			// to the posts uploaded by the user. This results in the chart
			// "Comments to posts-Comments:Date"

			if (!chart.equals("")) {
				PreparedStatement stmt = this.dbConn.prepareStatement("Select SUM(num_up), "
						+ "MAX(num_up) AS max_daily_updates, "
						+ "CASE WHEN (datediff(CURDATE(), MIN(created))) <> COUNT(created) THEN '0' "
						+ "ELSE MIN(num_up) END AS min_daily_updates, "
						// attention, we calculate the mean on which are the
						// number of days to use in the average
						+ "(SUM(num_up)/(DATEDIFF(CURDATE(),MIN(created)))) AS mean_daily_update, "
						+ "MAX(created) AS last_update FROM (SELECT T1.created, COUNT(*) as num_up "
						// as for the above query the aim is to have the number
						// of the
						// updates done for each day
						+ "FROM fb_comment as T1 "
						+ "JOIN fb_post as T2 "
						+ "ON T1.post_id=T2.post_id "
						+ "WHERE T2.source_id=? "
						+ "GROUP BY T1.created ORDER BY T1.created ASC) AS comments_updates");
				stmt.setString(1, userId);
				ResultSet rs = stmt.executeQuery();
				if (rs.next()) {
					chart = chart + rs.getInt(1) + "," // SUM(...)
							+ rs.getInt(2) + "," // MAX(...)
							+ rs.getInt(3) + "," + DecimalFormatter.format(rs.getDouble(4)) + "," // mean
							+ rs.getDate(5) + ";"; // MAX(created)
				}
				stmt.close();
			}
		} catch (Exception e) {
			log.error("Error arises during the generation of the chart data related to the " + "'" + "Comments" + "'", e);
		}

		return chart;
	}

	private String getPhotosTagsUpdatesChart(String userId) {
		String chart = "";
		try {
			chart = this.facebookDataChart("SELECT created, COUNT(*) FROM fb_photo_tag "
					+ " WHERE subject_id=?"
					+ " GROUP BY created "
					+ "ORDER BY created ASC", userId, "fb_photo_tag", "Photos tags", "Tags");

			if (!chart.equals("")) {
				/*
				 * means that there are some data for this chart and therefore a
				 * statistics table should be added to the chart
				 */
				PreparedStatement stmt = this.dbConn.prepareStatement("Select SUM(num_up), "
						+ "MAX(num_up) AS max_daily_updates, "
						+ "CASE WHEN (datediff(CURDATE(), MIN(created))) <> COUNT(created) THEN '0' "
						+ "ELSE MIN(num_up) END AS min_daily_updates, "
						// attention, we calculate the mean on which are the
						// number of days to use in the average
						+ "(SUM(num_up)/(DATEDIFF(CURDATE(),MIN(created)))) AS mean_daily_update, "
						+ "MAX(created) AS last_update FROM (SELECT created, COUNT(*) AS num_up"
						// as for the above query the aim is to have the number
						// of the
						// updates done for each day
						+ " FROM fb_photo_tag WHERE subject_id=?"
						+ " GROUP BY created) AS tags_updates");
				stmt.setString(1, userId);
				ResultSet rs = stmt.executeQuery();
				if (rs.next()) {
					chart = chart + rs.getInt(1) + "," // SUM(...)
							+ rs.getInt(2) + "," // MAX(...)
							+ rs.getInt(3) + "," // MIN(...)
							+ DecimalFormatter.format(rs.getDouble(4)) + "," // mean
							+ rs.getDate(5) + ";"; // MAX(created)
				}
				stmt.close();
			}
		} catch (Exception e) {
			log.error("Error arises during the generation of the chart data related to the " + "'" + "Photos Tags" + "'");
		}

		return chart;
	}

	private String getAlbumsUploadsChart(String userId) {
		String chart = "";
		try {
			chart = this.facebookDataChart("SELECT date_up, COUNT(*) "
					+ "FROM fb_album " + " WHERE user_id=? "
					+ "GROUP BY date_up " + " ORDER BY date_up ASC", userId, "fb_albums_uploads", "Albums uploads", "Albums");

			if (!chart.equals("")) {
				/*
				 * means that there are some data for this chart and therefore a
				 * statistics table should be added to the chart
				 */
				PreparedStatement stmt = this.dbConn.prepareStatement("Select SUM(num_up), "
						+ "MAX(num_up) AS max_daily_uploads, "
						+ "CASE WHEN (datediff(CURDATE(), MIN(date_up))) <> COUNT(date_up) THEN '0' "
						+ "ELSE MIN(num_up) END AS min_daily_uploads, "
						+ "(SUM(num_up)/(DATEDIFF(CURDATE(),MIN(date_up)))) AS mean_daily_uploads, "
						+ "MAX(date_up) AS last_uploads FROM (SELECT date_up, COUNT(*) AS num_up"
						// as for the above query the aim is to have the number
						// of the
						// updates done for each day
						+ " FROM fb_album WHERE user_id=?"
						+ " GROUP BY date_up) AS albums_uploads");
				stmt.setString(1, userId);
				ResultSet rs = stmt.executeQuery();
				if (rs.next()) {
					chart = chart + rs.getInt(1) + "," // SUM
							+ rs.getInt(2) + "," // MAX
							+ rs.getInt(3) + "," // MIN
							+ DecimalFormatter.format(rs.getDouble(4)) + "," // MEAN
							+ rs.getDate(5) + ";"; // MAX(date_up)
				}
				stmt.close();
			}

		} catch (Exception e) {
			log.error("Error arises during the generation of the chart data related to the " + "'" + "Albums uploads" + "'");
		}

		return chart;
	}

	private String getEventsJoinedChart(String userId) {
		String chart = "";

		try {
			chart = this.facebookDataChart("SELECT start_time, COUNT(*) "
					+ "FROM fb_event_joined " + " WHERE user_id=? "
					+ "GROUP BY start_time " + " ORDER BY start_time ASC", userId, "fb_event_joined", "Events joined", "Events");

			if (!chart.equals("")) {
				/*
				 * means that there are some data for this chart and therefore a
				 * statistics table should be added to the chart
				 */
				PreparedStatement stmt = this.dbConn.prepareStatement("Select SUM(num_events), "
						+ "MAX(num_events) AS max_daily_events, "
						+ "CASE WHEN (datediff(CURDATE(), MIN(start_time))) <> COUNT(start_time) THEN '0' "
						+ "ELSE MIN(num_events) END AS min_daily_events, "
						// attention, we calculate the mean on which are the
						// number of days to use in the average
						+ "(SUM(num_events)/(DATEDIFF(CURDATE(),MIN(start_time)))) AS mean_daily_events, "
						+ "MAX(start_time) AS last_update FROM (SELECT start_time, COUNT(*) AS num_events"
						// as for the above query the aim is to have the number
						// of the
						// updates done for each day
						+ " FROM fb_event_joined WHERE user_id=?"
						+ " GROUP BY start_time) AS joined_events");
				stmt.setString(1, userId);
				ResultSet rs = stmt.executeQuery();
				if (rs.next()) {
					chart = chart + rs.getInt(1) + "," // SUM()
							+ rs.getInt(2) + "," // MAX()
							+ rs.getInt(3) + "," // MIN()
							+ DecimalFormatter.format(rs.getDouble(4)) + "," // MEAN()
							+ rs.getDate(5) + ";"; // MAX(start_time)
				}
				stmt.close();
			}

		} catch (Exception e) {
			log.error("Error arises during the generation of the chart data related to the " + "'" + "Events joined" + "'");
		}
		return chart;
	}

	private String getPostsDoneChart(String userId) {
		String chart = "";

		try {
			chart = this.facebookDataChart("SELECT created, COUNT(*) "
					+ "FROM fb_post " + " WHERE source_id=? " + "GROUP BY created "
					+ " ORDER BY created ASC", userId, "fb_post_done", "Posts done updates", "Posts");

			if (!chart.equals("")) {
				/*
				 * means that there are some data for this chart and therefore a
				 * statistics table should be added to the chart
				 */
				PreparedStatement stmt = this.dbConn.prepareStatement("Select SUM(num_up), "
						+ "MAX(num_up) AS max_daily_up, "
						+ "CASE WHEN (datediff(CURDATE(), MIN(created))) <> COUNT(created) THEN '0' "
						+ "ELSE MIN(num_up) END AS min_daily_up, "
						// attention, we calculate the mean on which are the
						// number of days to use in the average
						+ "(SUM(num_up)/(DATEDIFF(CURDATE(),MIN(created)))) AS mean_daily_up, "
						+ "MAX(created) AS last_up FROM (SELECT created, COUNT(*) AS num_up"
						// as for the above query the aim is to have the number
						// of the
						// updates done for each day
						+ " FROM fb_post WHERE source_id=?" + " GROUP BY created)"
						+ " AS posts_updates");
				stmt.setString(1, userId);
				ResultSet rs = stmt.executeQuery();
				if (rs.next()) {
					chart = chart + rs.getInt(1) + "," // SUM(..)
							+ rs.getInt(2) + "," // MAX(..)
							+ rs.getInt(3) + "," // MIN(..)
							+ DecimalFormatter.format(rs.getDouble(4)) + "," // MEAN(..)
							+ rs.getDate(5) + ";"; // MAX(created)
				}
				stmt.close();
			}
		} catch (Exception e) {
			log.error("Error arises during the generation of the chart data related to the " + "'" + "Posts Done" + "'");
		}
		return chart;
	}

	private String getVideosUploadsChart(String userId) {
		String chart = "";

		try {
			chart = this.facebookDataChart("SELECT created_time, COUNT(*) FROM fb_video "
					+ " WHERE owner_id=?" + " GROUP BY created_time "
					+ " ORDER BY created_time ASC", userId, "fb_video_upload", "Videos uploads", "Videos");
			if (!chart.equals("")) {
				/*
				 * means that there are some data for this chart and therefore a
				 * statistics table should be added to the chart
				 */
				PreparedStatement stmt = this.dbConn.prepareStatement("Select SUM(num_up), "
						+ "MAX(num_up) AS max_daily_up, "
						+ "CASE WHEN (datediff(CURDATE(), MIN(created_time))) <> COUNT(created_time) THEN '0' "
						+ "ELSE MIN(num_up) END AS min_daily_up, "
						+ "(SUM(num_up)/(DATEDIFF(CURDATE(),MIN(created_time)))) AS mean_daily_up, "
						+ "MAX(created_time) AS last_up FROM (SELECT created_time, COUNT(*) AS num_up"
						// as for the above query the aim is to have the number
						// of the
						// updates done for each day
						+ " FROM fb_video WHERE owner_id=?"
						+ " GROUP BY created_time) AS video_uploads");
				stmt.setString(1, userId);
				ResultSet rs = stmt.executeQuery();
				if (rs.next()) {
					chart = chart + rs.getInt(1) + "," // SUM(..)
							+ rs.getInt(2) + "," // MAX(..)
							+ rs.getInt(3) + "," // MIN(..)
							+ DecimalFormatter.format(rs.getDouble(4)) + "," // MEAN(..)
							+ rs.getDate(5) + ";"; // MAX(created_time)
				}
				stmt.close();
			}
		} catch (Exception e) {
			log.error("Error arises during the generation of the chart data related to the " + "'" + "Videos Uploads" + "'");
		}

		return chart;
	}

	private String getVideosTagsUpdatesChart(String userId) {
		String chart = "";

		try {
			chart = this.facebookDataChart("SELECT created, COUNT(*) FROM fb_video_tag "
					+ " WHERE subject_id=?" + " GROUP BY created "
					+ " ORDER BY created ASC", userId, "fb_video_tag", "Videos tags", "Tags");

			if (!chart.equals("")) {
				/*
				 * means that there are some data for this chart and therefore a
				 * statistics table should be added to the chart
				 */
				PreparedStatement stmt = this.dbConn.prepareStatement("Select SUM(num_up), "
						+ "MAX(num_up) AS max_daily_up, "
						+ "CASE WHEN (datediff(CURDATE(), MIN(created))) <> COUNT(created) THEN '0' "
						+ "ELSE MIN(num_up) END AS min_daily_up, "
						+ "(SUM(num_up)/(DATEDIFF(CURDATE(),MIN(created)))) AS mean_daily_up, "
						+ "MAX(created) AS last_up FROM (SELECT created, COUNT(*) AS num_up"
						// as for the above query the aim is to have the number
						// of the
						// updates done for each day
						+ " FROM fb_video_tag WHERE subject_id=?"
						+ " GROUP BY created) AS video_tag_update");
				stmt.setString(1, userId);
				ResultSet rs = stmt.executeQuery();
				if (rs.next()) {
					chart = chart + rs.getInt(1) + "," // SUM(..)
							+ rs.getInt(2) + "," // MAX(..)
							+ rs.getInt(3) + "," // MIN(..)
							+ DecimalFormatter.format(rs.getDouble(4)) + "," // MEAN(..)
							+ rs.getDate(5) + ";"; // MAX(created)
				}
				stmt.close();
			}
		} catch (Exception e) {
			log.error("Error arises during the generation of the chart data related to the " + "'" + "Video Tags" + "'");
		}

		return chart;
	}

	private String getFriendsUpdatesChart(String userId) {
		return this.getFacebookChartTNG("fb_friend", userId, "Friends updates", "Friends");
	}

	private String getGroupsUpdatesChart(String userId) {
		return this.getFacebookChartTNG("fb_group", userId, "Groups joined", "Groups");
	}

	private String getLikesUpdatesChart(String userId) {
		return this.getFacebookChartTNG("fb_like", userId, "I'd like updates", "Likes");
	}

	private String getPagesFanUpdatesChart(String userId) {
		return this.getFacebookChartTNG("fb_page_fan", userId, "Pages fan updates", "Pages");
	}

	private String getPhotosUpdatesChart(String userId) {
		return this.getFacebookChartTNG("fb_photo", userId, "Photos updates", "Photos");
	}

	private String getPostsTagsDoneChart(String userId) {
		return this.getFacebookChartTNG("fb_post_tag_given", userId, "Posts tags done", "Tags");
	}

	private String getPostsTagsReceivedChart(String userId) {
		return this.getFacebookChartTNG("fb_post_tag_received", userId, "Posts tags received", "Tags");
	}

	// the query must contain a single '?' placeholder bound to the user id
	private String facebookDataChart(String query, String userId, String tableName, String chartTitle, String yAxisLabel) {

		// number of milliseconds per day
		final long MILLSECS_PER_DAY = 24 * 60 * 60 * 1000;

		// the result of this function
		String chart = "";

		try {

			PreparedStatement stmt = this.dbConn.prepareStatement(query);
			stmt.setString(1, userId);
			ResultSet rs = stmt.executeQuery();

			Date previousDate = null;
			int value = 0;
			long dateDifference;
			int i;
			Date tempDate = null;

			// build the sequence of daily values, adding zero values for the
			// days without any record
			while (rs.next()) {
				tempDate = rs.getDate(1);
				value = rs.getInt(2);
				if (rs.isFirst()) { // means that we are in the first day with
									// uploads
					previousDate = tempDate;
					chart = tempDate + "\n" + tableName + "\n" + chartTitle + ",,," + yAxisLabel + "\n" + value;
				} else { // check if some days without any operation occurs
					// befor to insert the date to be recorded inside the
					// sequence
					dateDifference = Math.round((tempDate.getTime() - previousDate.getTime()) / (double) MILLSECS_PER_DAY);
					if (dateDifference != 1) { // means that there are some days
												// without any update
						for (i = 1; i < dateDifference; i++) {
							chart = chart + "0,";
						}
						chart = chart + value;
					} else
						chart = chart + value;
				}
				if (rs.isLast()) { // add possible days without any update as
									// for the past ones
					dateDifference = Math.round((this.calendar.getTimeInMillis() - tempDate.getTime()) / (double) MILLSECS_PER_DAY);
					for (i = 0; i < dateDifference; i++) {
						chart = chart + ",0";
					}
					chart = chart + "\n";
				} else {
					chart = chart + ",";
				}
				previousDate = tempDate;
			}
			stmt.close();
		} catch (Exception e) {
			log.error("Error arises during the generation of the sequences of data needed to render histories charts", e);
		}

		return chart;
	}

	// part related to the charts of the TNG variables
	private String getFacebookChartTNG(String tableName, String userId, String tableTitle, String yAxisLabel) {
		// the result of this function
		String chartData = "";
		try {
			chartData = this.facebookDataChart("SELECT date, "
					+ "CASE WHEN type_value='init' THEN '0' " + "ELSE SUM(value) "
					+ "END AS value FROM " + tableName + " " + "WHERE user_id=?" + " "
					+ "GROUP BY date " + "ORDER BY date ASC", userId, tableName, tableTitle, yAxisLabel);
			if (!chartData.equals("")) {
				/*
				 * means that there are some data for this chart and therefore a
				 * statistics table should be added to the chart
				 */
				PreparedStatement stmt = this.dbConn.prepareStatement("SELECT DATE_ADD(MIN(date), INTERVAL 1 DAY) AS starting_date FROM " + tableName + " "
						+ "WHERE user_id=?");
				stmt.setString(1, userId);
				ResultSet rs = stmt.executeQuery();
				if (rs.next()) {
					PreparedStatement statsStmt = this.dbConn.prepareStatement("SELECT SUM(value), " + "MAX(value) AS max_daily_value, "
							// in this case if the number of days since the
							// starting date is different from the number of
							// recordings a zero as minimum is returned
							+ "CASE WHEN (DATEDIFF(CURDATE(),'" + rs.getDate(1) + "')) <> COUNT(date) "
							+ "THEN '0' ELSE  MIN(value)\t" + "END AS min_value , "
							// attention, we calculate the mean on which are the
							// number of days to use in the average
							+ "(SUM(value)/(DATEDIFF(CURDATE(),'" + rs.getDate(1) + "'))) AS mean_value, "
							+ "MAX(date) AS last_update FROM (SELECT date, " + "SUM(value)  AS value FROM "
							// as for the above query the aim is to have the
							// number of the
							// updates done for each day
							+ tableName + " " + "WHERE user_id=? AND type_value<>'init' "
							+ "GROUP BY date " + "ORDER BY date ASC) AS daily_value");
					statsStmt.setString(1, userId);
					rs = statsStmt.executeQuery();
					if (rs.next()) {
						chartData = chartData + rs.getInt(1) + "," // SUM(..)
								+ rs.getInt(2) + "," // MAX(..)
								+ rs.getInt(3) + "," // MIN(..)
								+ DecimalFormatter.format(rs.getDouble(4)) + "," // MEAN(..)
								+ rs.getDate(5) + ";"; // MAX(date)

					}
					statsStmt.close();
				}
				stmt.close();
			}
		} catch (SQLException e) {
			log.error("Error arises during the generation of the sequences of data needed to render histories charts related to a TNG variable");
		}

		return chartData;
	}
}
