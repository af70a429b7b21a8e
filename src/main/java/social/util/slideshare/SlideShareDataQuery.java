/*
 * Builds text payloads for history charts from SlideShare statistics tables read through the given
 * JDBC connection. Each chart block holds a start-date line, a name line, a "title,,,label"
 * header, a comma-separated series with one value per day, and a summary line closed by ';'.
 * Public methods either join several per-table blocks for a user or a slide, or emit one block per
 * slide. The shared helpers fill gaps in the series with zeros and pad it up to the end day fixed
 * by the calendar at construction.
 */
package social.util.slideshare;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

import social.util.DecimalFormatter;
import social.util.TextUtil;

public class SlideShareDataQuery {
	
	private Logger log = Logger.getLogger("ApplicationLog");
	private Connection conn = null;
	/**
	 * End day of every series: midnight of the day before this object was built, set in the
	 * constructor and never changed afterwards.
	 */
	private Calendar calendar = null;
	
	public SlideShareDataQuery (Connection DBconnection) {
		this.conn = DBconnection;
    	this.calendar = new GregorianCalendar();
    	// HOUR, MINUTE and SECOND at 0 with AM_PM at AM give midnight today; subtracting a day
    	// gives yesterday. A series whose last row is three days before today is then padded with
    	// two zeros.
    	calendar.set(Calendar.HOUR, 0);
    	calendar.set(Calendar.MINUTE, 0);
    	calendar.set(Calendar.SECOND, 0);
    	calendar.set(Calendar.AM_PM, Calendar.AM);
	    calendar.add(Calendar.DAY_OF_MONTH, -1);
	}
	
	
	/**
	 * The six blocks are joined back to back in a fixed order (uploads, views, downloads,
	 * favorites, comments, friendships), so a reader of the result must split on ';' and keep this
	 * order.
	 */
	public String getAllSlideShareHistoryCharts(String username){
		String allHistoryCharts = getAllPresentationUploadChart(username); //#1
		allHistoryCharts += getAllSlidesViewsChart(username); //#2
		allHistoryCharts += getAllSlidesDownloadsChart(username); //#3
		allHistoryCharts += getAllSlidesFavoritesChart(username); //#4
		allHistoryCharts += getAllSlidesCommentsChart(username); //#5
		allHistoryCharts += getAllUserFriendsChart(username); //#6
		log.info("Charts data related to the Slideshare 'Main History' of the user with username '"+username+"', have been generated!");
		return allHistoryCharts;
	}
	
	private String getAllSlidesViewsChart(String username) {
		return getAllSlidesChart("ss_view", username, "Slideshows views", "Views");
	}
	
	private String getAllSlidesDownloadsChart(String username) {
		return getAllSlidesChart("ss_download", username, "Slideshows downloads", "Downloads");
	}
	
	private String getAllSlidesFavoritesChart(String username) {
		return getAllSlidesChart("ss_favorite", username, "Slideshows favorites", "Favorites");
	}
	
	private String getAllSlidesCommentsChart(String username) {
		return getAllSlidesChart("ss_comment", username, "Slideshows comments", "Comments");
	}
	
	private String getAllUserFriendsChart(String username) {
		// 'init' rows count as 0 in the series, while any other date carries the sum of that day's
		// values.
		String dataChart = slideShareDataChart("SELECT date, CASE WHEN type_value='init' THEN '0' ELSE SUM(value) END AS value " +
				"FROM ss_friend WHERE username=? GROUP BY date ORDER BY date ASC", "ss_friend", "User friendships", "Friendships", username);
		try{
			// The day after the earliest date, 'init' rows included, is the start from which the
			// statistics count days.
			PreparedStatement stmt = conn.prepareStatement("SELECT DATE_ADD(MIN(date), INTERVAL 1 DAY) AS starting_date "+
					"FROM ss_friend WHERE username=?");
			stmt.setString(1, username);
			ResultSet rs = stmt.executeQuery();
			rs.next();
			// The reported minimum is 0 when the number of non-init days differs from the days
			// since the start date, meaning some day has no entry. Example: first row ten days
			// before today gives a start nine days back and DATEDIFF 9; nine daily rows summing 45
			// give a mean of 5.
			stmt = conn.prepareStatement("SELECT SUM(value), MAX(value) AS max_daily_value, " +
					"CASE WHEN (DATEDIFF(CURDATE(),'"+rs.getDate(1)+"')) <> COUNT(date) THEN '0' " +
					"ELSE  MIN(value)	END AS min_value , (SUM(value)/(DATEDIFF(CURDATE(),'"+rs.getDate(1)+"'))) AS mean_value, MAX(date) AS last_update " +
					"FROM (SELECT date, SUM(value)  AS value "+
					"FROM ss_friend WHERE username=? AND type_value<>'init' "+
					"GROUP BY date ORDER BY date ASC) AS daily_value");
			// The first statement is closed only after its date has been copied into the second
			// query text, because closing it also closes rs.
			rs.getStatement().close();
			stmt.setString(1, username);
			rs = stmt.executeQuery();
			rs.next();
			// Summary order is total, daily maximum, minimum, formatted mean and last update date.
			dataChart +=  rs.getInt(1) + "," + rs.getInt(2) + "," + rs.getInt(3) + "," + (DecimalFormatter.format(rs.getDouble(4))) + ","
					+rs.getDate(5)+";";
			stmt.close();
		}
		catch(SQLException e){
			log.error("Error arises during the generation of the sequences of data needed to render histories charts related to a TNG variable");
		}
		return dataChart;
	}
	
	
	
	
	
	/**
	 * Four blocks (views, downloads, favorites, comments) for one slide, each ending with its own
	 * ';' summary.
	 */
	public String getSingleSlideHistoryChartsById(long slideId){
		String singleSlideCharts = getSingleSlideViewsChart(slideId); //#1
		singleSlideCharts += getSingleSlideDownloadsChart(slideId); //#2
		singleSlideCharts += getSingleSlideFavoritesChart(slideId); //#3
		singleSlideCharts += getSingleSlideCommentsChart(slideId); //#4
		log.info("Charts data related to the SlideShare presentation with id='"+slideId+"', have been generated!");
		return singleSlideCharts;
	}
	
	private String getSingleSlideViewsChart(long slideId) {
		return getSingleSlideChart("ss_view", slideId, "Slide views", "Views");
	}
	
	private String getSingleSlideDownloadsChart(long slideId) {
		return getSingleSlideChart("ss_download", slideId, "Slide downloads", "Downloads");
	}
	
	private String getSingleSlideFavoritesChart(long slideId) {
		return getSingleSlideChart("ss_favorite", slideId, "Slide favorites", "Favorites");
	}
	
	private String getSingleSlideCommentsChart(long slideId) {
		return getSingleSlideChart("ss_comment", slideId, "Slide comments", "Comments");
	}

	
	
	
	
	/**
	 * Builds one slide's block: a date line, a "<label>_table" line, a header and the series, then
	 * padded to the end day and closed with addChartInformation. No rows at all yields an empty
	 * string.
	 */
	private String getSingleSlideChart(String tableName, long slideId, String chartTitle, String yAxisLabel) {
		final long MILLSECS_PER_DAY = 86400000;
		Date previousDate = null;
		Date tempDate = null;
		int currValue = 0;
		String dataChart ="";
		
		try{
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery("SELECT date, CASE WHEN type_value='init' THEN '0' ELSE SUM(value) END AS value FROM "+
					tableName +" " +
					"WHERE slide_id ="+slideId+" GROUP BY date ORDER BY date ASC"); 
			while(rs.next()){
				if(rs.isFirst()){ // This branch is for the chart information
					previousDate = rs.getDate(1);
					dataChart = previousDate+"\n";
					dataChart += yAxisLabel+"_table\n";
					currValue = rs.getInt(2);
					dataChart += chartTitle+",,,"+yAxisLabel+"\n" +
							currValue;
					continue;
				}
				// Every value after the first is preceded by a comma, so no trailing comma appears
				// before the padding.
				dataChart+=",";
				currValue = rs.getInt(2);
				tempDate = rs.getDate(1);
				// Rounding the millisecond difference absorbs 23- or 25-hour days around clock
				// changes. Rows on days 1 and 4 give a difference of 3, so two zeros ("0,0,") come
				// before the value.
				long dateDifference = Math.round((tempDate.getTime() - previousDate.getTime()) / (double) MILLSECS_PER_DAY);
				if(dateDifference != 1){
					for(int i=1; i<dateDifference; i++){
						dataChart+="0,";
					}
					dataChart += currValue;
				}
				else
					dataChart += currValue;
				previousDate = tempDate;
			}
			stmt.close();
			
			if (previousDate!=null){
				// The padding counts the days from the last row to the end day; a last row dated
				// on the end day adds nothing.
				long dateDifference = Math.round((calendar.getTimeInMillis() - previousDate.getTime()) / (double) MILLSECS_PER_DAY); 
				if(dateDifference!=0){
					for(int i=0; i<dateDifference; i++){
						dataChart += ",";
						dataChart += "0";
					}
				}
				dataChart+="\n";
				dataChart += addChartInformation(slideId, tableName)+";";
			}
				
			return dataChart;
		}
		catch(Exception e){
			log.error("Error arises during the generation of the sequences of data needed to render histories charts");
		}
		
		return dataChart;
	}

	
	
	
	
	
	/**
	 * The statistics statement is prepared first but run only after the series is built. Unlike
	 * other charts, the day count here starts at the first upload date itself.
	 */
	private String getAllPresentationUploadChart(String username) {
		String chart = "";
		try{
			PreparedStatement stmt = conn.prepareStatement("Select SUM(num_up), MAX(num_up) AS max_upload, " +
					"CASE WHEN (datediff(CURDATE(), MIN(date_up))) <> COUNT(date_up) THEN '0' " +
					"ELSE MIN(num_up) END AS min_upload, (SUM(num_up)/(DATEDIFF(CURDATE(),MIN(date_up)))) AS mean_upload, MAX(date_up) AS last_upload " +
					"FROM (SELECT date_up, COUNT(*) AS num_up " +
					"FROM ss_slide_info WHERE username=? GROUP BY date_up) AS slides_uploads");
			chart = slideShareDataChart("SELECT date_up, COUNT(*) FROM ss_slide_info WHERE username=? " +
				"GROUP BY date_up ORDER BY date_up ASC", "ss_slide_info", "Slideshows uploads", "Slideshows", username);
			stmt.setString(1, username);
			ResultSet rs = stmt.executeQuery();
			// The summary is appended only when the aggregate query returns a row.
			if(rs.next())
				chart += rs.getInt(1) + "," + rs.getInt(2) + "," + rs.getInt(3) + "," + (DecimalFormatter.format(rs.getDouble(4))) + ","
						+rs.getDate(5)+";";
			stmt.close();
		}
		catch(Exception e){
			log.error("Error arises during the generation of the sequences of data needed to render the history charts related to the presentations uploads of a user");
		}
		return chart;
	}
	
	
	
	
	/*
	 * 
	 * Il cacchio di metodo per la creazione delle stringhe di dati per generare i grafici
	 * 
	 */


	// queryParams are bound, in order, to the '?' placeholders of the query
	private String slideShareDataChart (String query, String tableName, String chartTitle, String yAxisLabel, String... queryParams) {
		final long MILLSECS_PER_DAY = 86400000;
		String chart = "";
		try{
			// The parameters are bound as strings at positions 1..n, in the order given.
			PreparedStatement stmt = conn.prepareStatement(query);
			for(int i=0; i<queryParams.length; i++){
				stmt.setString(i+1, queryParams[i]);
			}
			ResultSet rs = stmt.executeQuery();
			Date previousDate = null;
			int value = 0;
			Date tempDate = null;
			while(rs.next()){ //CREO A PARTIRE DAL RESULT-SET LA STRINGA RELATIVA AL GRAFICO!
				tempDate = rs.getDate(1);
				value = rs.getInt(2);
				if(rs.isFirst()){ // This branch is for the chart information
					previousDate = tempDate; 
					// The second header line is the table name, where the per-slide charts use a
					// label or a slide id instead.
					chart = tempDate + "\n"+tableName+"\n"+chartTitle+",,,"+yAxisLabel+"\n"+value;
				}
				else {
					long dateDifference = Math.round((tempDate.getTime() - previousDate.getTime()) / (double) MILLSECS_PER_DAY);
					if(dateDifference != 1){
						for(int i=1; i<dateDifference; i++){
							chart += "0,";
						}
						chart += value;
					}
					else
						chart += value;
				}
				// The last row pads the series to the end day and ends the line. No summary is
				// added here; callers append it together with its ';'.
				if(rs.isLast()){
					long dateDifference = Math.round((calendar.getTimeInMillis() - tempDate.getTime()) / (double) MILLSECS_PER_DAY); 
					for(int i=0; i<dateDifference; i++){
						chart += ",0";
					}
					chart += "\n";
				}
				else
					chart += ",";
				previousDate = tempDate;
			}
			stmt.close();
			return chart;
		}
		catch(Exception e){
			log.error("Error arises during the generation of the sequences of data needed to render histories charts");
		}
		return chart;
	}

	public String getSlidesViewsInDetails(String username) {
		return querySlideShareDetails(username, "ss_view", "Views");
	}
	
	public String getSlidesDownloadsInDetails(String username) {
		return querySlideShareDetails(username, "ss_download", "Downloads");
	}
	
	public String getSlidesFavoritesInDetails(String username) {
		return querySlideShareDetails(username, "ss_favorite", "Favorites");
	}
	
	public String getSlidesCommentsInDetails(String username) {
		return querySlideShareDetails(username, "ss_comment", "Comments");
	}

	/**
	 * Builds one block per slide of the user that has non-init rows in the table, with slides
	 * ordered by total growth. The query keeps each slide's rows together and sorted by date, so a
	 * change of slide_id marks a block boundary.
	 */
	private String querySlideShareDetails(String username, String tableName, String yAxisLabel) {
		final long MILLSECS_PER_DAY = 86400000;
		Date previousDate = null;
		int currValue = 0;
		String charts = "";
		Date firstDate = null;
		long currSlide =0;
		String query = "Select T3.slide_id, T3.value,T3.date, T4.title, T4.description, T4.slide_link, T4.slide_thumb FROM "+
				"(Select T2.slide_id, T2.date, T2.value From " +
				"(Select distinct(slide_id) From "+tableName+" where type_value<>'init' group by slide_id order by sum(value) desc)as T1 left " +
				"JOIN (Select slide_id, date, case when type_value='init' then '0' else value end as value From "+tableName+" group by slide_id, date) as T2 " +
				"ON T1.slide_id=T2.slide_id) as T3 inner " +
				"JOIN (Select * from ss_slide_info  where username=?) as T4 " +
				"ON T3.slide_id=T4.slide_id " +
				// rows of one slide together and by date, the slides with most growth first
				"ORDER BY (Select sum(value) From "+tableName+" where type_value<>'init' and slide_id=T3.slide_id) desc, " +
				"T3.slide_id, T3.date";
		
		try{
			PreparedStatement stmt = conn.prepareStatement(query);
			stmt.setString(1, username);
			ResultSet rs = stmt.executeQuery();
			while(rs.next()){
				if(rs.getLong(1)!=currSlide){ // A new slide starts: close the previous chart and open a new one
					// A currSlide of 0 means no block is open yet, so nothing needs closing on the
					// first row.
					if(currSlide!=0){
						long dateDifference = Math.round((calendar.getTimeInMillis() - previousDate.getTime()) / (double) MILLSECS_PER_DAY);
						if(dateDifference!=0){
							for(int i=0; i<dateDifference; i++){
								charts += ",";
								charts += "0";
							}
						}
						charts+="\n";
						charts += addChartInformation(currSlide, tableName)+";";
					}
					firstDate = rs.getDate(3);
					previousDate = firstDate;
					charts += firstDate+"\n";
					currSlide = rs.getLong(1);
					// The name line is "<slideId>_<table>" and the header title is the literal
					// test_title.
					charts += currSlide+"_"+tableName+"\n";
					charts += "test_title,,,"+yAxisLabel+"\n";
					currValue = rs.getInt(2);
					charts +=currValue;
					continue;
				}
				
				charts+=",";
				currValue = rs.getInt(2);
				Date tempDate = rs.getDate(3);
				long dateDifference = Math.round((tempDate.getTime() - previousDate.getTime()) / (double) MILLSECS_PER_DAY);
				if(dateDifference != 1){
					for(int i=1; i<dateDifference; i++){
						charts+="0,";
					}
					charts += currValue;
				}
				else
					charts += currValue;
				previousDate = tempDate;
			}
			stmt.close();
			// The loop closes a block only when the next slide starts, so the last open block is
			// padded and summarised here.
			if (previousDate!=null){
				long dateDifference = Math.round((calendar.getTimeInMillis() - previousDate.getTime()) / (double) MILLSECS_PER_DAY); 
				if(dateDifference!=0){
					for(int i=0; i<dateDifference; i++){
						charts += ",";				
						charts += "0";
					}
				}
				charts+="\n";
				charts += addChartInformation(currSlide, tableName)+";";
			}
		return charts;
		}
		catch(Exception e){
			log.error("Error arises during the generation of the sequences of data needed to render histories charts");
		}
		return charts;
	}

	/**
	 * Returns "title,link,thumb,sum,max,min,mean,lastDate" without a trailing ';'. All queries run
	 * on one Statement, and each executeQuery closes the previous ResultSet, so each value must be
	 * read before the next query.
	 */
	private String addChartInformation(long slideId, String tableName) {
		String chartInfo="";
		try{
			Statement stmtChartInfo = conn.createStatement();
			//TITLE, LINK AND THUMBNAIL
			ResultSet rs = stmtChartInfo.executeQuery("Select title, slide_link, slide_thumb " +
					"FROM ss_slide_info " +
					"WHERE slide_id="+slideId+"");
			rs.next();
			// The title passes through TextUtil.adjustText, while the link and thumbnail are
			// copied unchanged.
			chartInfo += TextUtil.adjustText(rs.getString(1))+","+
			rs.getString(2)+","+
			rs.getString(3)+",";
			//SUM
			rs = stmtChartInfo.executeQuery("Select sum(value) from " +
					tableName+" where type_value<>'init' and slide_id="+slideId+"");
			rs.next();
			chartInfo+=  rs.getInt(1) + ",";
			//MAX DAILY VALUE
			rs = stmtChartInfo.executeQuery("Select MAX(value) " +
					"FROM "+tableName+" "+
					"WHERE type_value<>'init' and slide_id="+slideId+"");
			rs.next();
			chartInfo+=  rs.getInt(1) + ",";
			//MIN DAILY VALUE and MEAN VALUE
			rs = stmtChartInfo.executeQuery("SELECT DATE_ADD(MIN(date), INTERVAL 1 DAY) " +
					"FROM "+tableName+" WHERE slide_id="+slideId+"");
			rs.next();
			// Day after the first date, 'init' rows included, used as the start for counting days.
			Date minDate = rs.getDate(1);
			
			// The minimum becomes 0 when the count of non-init rows differs from the days since
			// minDate. The mean spreads the total over those same days.
			rs = stmtChartInfo.executeQuery(	 "Select  CASE " +
					" WHEN DATEDIFF(CURDATE(),'"+minDate+"') <> COUNT(date) THEN '0'" +
					" ELSE  "+
					"MIN(value) END, (SUM(value)/(DATEDIFF(CURDATE(),'"+minDate+"'))) AS mean_value "+
					"FROM "+tableName+" "+
					"WHERE slide_id="+slideId+" AND type_value<>'init'");
	
			rs.next();
			chartInfo+= rs.getInt(1) + ","+
			 (DecimalFormatter.format(rs.getDouble(2)));
			//LAST UPDATE
			rs = stmtChartInfo.executeQuery("Select max(date) " +
					"FROM "+tableName+" "+
					"WHERE type_value<>'init' and slide_id="+slideId+"");
			rs.next();
			chartInfo+= ","+rs.getDate(1);
			stmtChartInfo.close();
		}
		catch(SQLException e){
			log.error("Error arises adding detailed information related to a single presentation!");
		}
		return chartInfo;
	}
	
	/**
	 * Rows are tied to the user through ss_slide_info, and the username is bound twice because the
	 * query has two placeholders. The user's earliest date is forced to 0 in the series as a
	 * baseline day.
	 */
	private String getAllSlidesChart(String tableName, String username, String tableTitle, String yAxisLabel){
		String chartData = slideShareDataChart("SELECT date, CASE WHEN date=" +
				"(select min(date) FROM "+tableName+" AS T3 " +
				"LEFT JOIN ss_slide_info AS T4 ON T3.slide_id=T4.slide_id " +
				"WHERE T4.username=?) THEN '0' else sum(value) END AS value FROM "+tableName+" " +
				"AS T1 LEFT JOIN ss_slide_info AS T2 ON T1.slide_id=T2.slide_id WHERE T2.username=? " +
				"GROUP BY date ORDER BY date ASC", tableName, tableTitle, yAxisLabel, username, username);
		try{
			PreparedStatement stmt = conn.prepareStatement("SELECT DATE_ADD(MIN(date), INTERVAL 1 DAY) AS starting_date "+
					"FROM "+tableName+" AS T1 LEFT JOIN ss_slide_info AS T2 ON T1.slide_id = T2.slide_id "
					+"WHERE username=?");
			stmt.setString(1, username);
			ResultSet rs = stmt.executeQuery();
			rs.next();
			// Daily sums over all of the user's slides feed the same total, max, min and mean
			// figures as the friendship chart.
			stmt = conn.prepareStatement("SELECT SUM(value), MAX(value) AS max_daily_value, " +
					"CASE WHEN (DATEDIFF(CURDATE(),'"+rs.getDate(1)+"')) <> COUNT(date) THEN '0' " +
					"ELSE  MIN(value)"+
					"	END AS min_value , (SUM(value)/(DATEDIFF(CURDATE(),'"+
					rs.getDate(1)+"'))) AS mean_value, MAX(date) AS last_update " +
					"FROM (SELECT date, SUM(value)  AS value "+
					"FROM "+tableName+" AS T1 LEFT JOIN ss_slide_info AS T2 ON T1.slide_id=T2.slide_id WHERE T2.username=?"
					+" AND type_value<>'init' "+
					"GROUP BY date ORDER BY date ASC) AS daily_value"
					);
			// The first statement is closed only after both date reads have been copied into the
			// second query text.
			rs.getStatement().close();
			stmt.setString(1, username);
			rs = stmt.executeQuery();
			rs.next();
			// Unlike the other summaries, this one ends with the marker more_details before the
			// ';'.
			chartData +=  rs.getInt(1) + "," + rs.getInt(2) + "," + rs.getInt(3) + "," + (DecimalFormatter.format(rs.getDouble(4))) + ","
					+rs.getDate(5)+",more_details;";
			stmt.close();
		}
		catch(SQLException e){
			log.error("Error arises during the generation of the sequences of data needed to render histories charts related to a TNG variable");
		}
		return chartData;
	}
}
