package social.util.twitter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

import social.util.DecimalFormatter;

public class TwitterDataQuery {
	
	private Logger log = Logger.getLogger("ApplicationLog");
	
	private	Connection 		dbConn=null;
	private Calendar		calendar=null;
	
	public	TwitterDataQuery (Connection	DBconnection)	{		
		
		this.dbConn=DBconnection;
		
		calendar=new GregorianCalendar();
			
		// HOUR is the 12-hour field, so AM_PM is cleared too to reach midnight; one day back then
		// gives yesterday. This is computed once, so the chart end day stays fixed for the life of
		// the instance.
		calendar.set(Calendar.HOUR, 0);			
		calendar.set(Calendar.MINUTE, 0);			
		calendar.set(Calendar.SECOND, 0);				
		calendar.set(Calendar.AM_PM, Calendar.AM);				
		
		calendar.add(Calendar.DAY_OF_MONTH, -1);
	}
	
	
	public	String		getAllHistoryTwitterCharts(String username)	{	
		
		String		allHistoryCharts="";
		
		//Status Updates
		allHistoryCharts+=getStatusUpdatesChart(username);
		
		//Following
		allHistoryCharts+=getFollowingUpdatesChart(username);
		
		//Followers
		allHistoryCharts+=getFollowersUpdatesChart(username);
		
		// Favourites
		allHistoryCharts+=getFavouritesUpdatesChart(username);
		
		log.info("Charts data related to the Twitter 'Main History' of the user with username '"+username+"', have been generated!");	
		
		return allHistoryCharts;
	}
	

	private	String		getStatusUpdatesChart(String username)	
	{
		return getTwitterChartTNG("tt_state", username, "Status updates", "Updates");		
	}
	
	
	private	String		getFollowingUpdatesChart(String username)	
	{
		return getTwitterChartTNG("tt_following", username, "User following", "Following");
	}
	
	
	private	String		getFollowersUpdatesChart(String username)	
	{
		return getTwitterChartTNG("tt_follower", username, "User followers", "Followers");
	}
	
	
	private	String		getFavouritesUpdatesChart(String username)	
	{
		return getTwitterChartTNG("tt_favourite", username, "User favourites", "Favourites");
	}	
	
	private	String		getTwitterChartTNG(String tableName, String username, String tableTitle, String yAxisLabel){
		
		String		chartData="";
		
		// tableName is concatenated into the SQL, and callers pass only the four tt_ table names.
		// Each day's value is its summed growth, and the day holding the init row shows 0.
		String query="SELECT date, CASE WHEN type_value='init' THEN '0' ELSE SUM(value) END AS value FROM "+tableName+" WHERE username=? "+
		  		     "GROUP BY date ORDER BY date ASC";
		
		chartData=twitterDataChart(query, username, tableName, tableTitle, yAxisLabel);
		
		//---------------------------------------------------------
		
		//The meanDate is calculated considering that the first day record refers to the init value, and in fact 
		//it is not considered in the mean calculation, so the date used on the denominator has one day more.
		//If we consider only the analysis days, we must consider the denominator equal to number_of_day_considered -1.
		try {
			
			PreparedStatement startStmt = dbConn.prepareStatement("SELECT DATE_ADD(MIN(date), INTERVAL 1 DAY) AS starting_date FROM "+tableName+" WHERE username=?");
			startStmt.setString(1, username);
			
			ResultSet rs = startStmt.executeQuery();
			rs.next();
			
			//---------------------------------------------------------
			
			PreparedStatement statsStmt = dbConn.prepareStatement("SELECT SUM(value), MAX(value) AS max_daily_value, CASE WHEN (DATEDIFF(CURDATE(),'"+rs.getDate(1)+"')) <> COUNT(date)"+
									" THEN '0' ELSE  MIN(value) END AS min_value , (SUM(value)/(DATEDIFF(CURDATE(),'"+rs.getDate(1)+"')))"+
									" AS mean_value, MAX(date) AS last_update FROM (SELECT date, SUM(value)  AS value FROM "+tableName+" "+
									"WHERE username=? AND type_value<>'init' GROUP BY date ORDER BY date ASC) AS daily_value" );	
			startStmt.close();
			statsStmt.setString(1, username);
			
			rs = statsStmt.executeQuery();
		
			rs.next();
			
			// Appends "sum,max,min,mean,last_update;" after the chart block. On an SQL error the
			// block is returned without it.
			chartData+=rs.getInt(1)+","+rs.getInt(2)+","+rs.getInt(3)+","+DecimalFormatter.format(rs.getDouble(4))+","+rs.getDate(5)+";";
			statsStmt.close();
			
		}
		catch (SQLException e)	{			
			
			log.error("Error arises during the generation of the sequences of data needed to render histories charts related to a TNG variable");			
		}		
		
		return chartData;
		
	}
	
	
	//General method which turns the daily values returned by the query into chart data.
	private	String		twitterDataChart(String query, String username, String tableName, String chartTitle, String yAxisLabel)	{		
		
		long	MILLSECS_PER_DAY = 24*60*60*1000; //Milliseconds in a day
		
		// Stays empty when the user has no rows. On an exception the partly built chart is
		// returned.
		String		chart="";
		
		try	{
			
			PreparedStatement stmt = dbConn.prepareStatement(query);
			stmt.setString(1, username);
			
			ResultSet rs = stmt.executeQuery();
			
			//first
			Date	previousDate=null;
			int	value=0;
			
			//last
			Date	tempDate=null;
			
			while (rs.next()) {	
				
				tempDate=rs.getDate(1);
				
				value=rs.getInt(2);
								
				if (rs.isFirst())	{
					
					previousDate=tempDate;
					
					chart=tempDate+"\n"+tableName+"\n"+chartTitle+",,,"+yAxisLabel+"\n"+value;
				}
				
				else	{					
					
					// Gaps are counted in days, rounded so that a 23 or 25-hour day of a daylight saving
					// change still counts as one: rows on the 3rd and 6th give 3, so two zeros are
					// written before the value.
					long	dateDifference=Math.round((tempDate.getTime()-previousDate.getTime())/(double) MILLSECS_PER_DAY);
										
					if (dateDifference!=1)	{
						
						//Missing days are filled with zero values
						for (int i=1; i<dateDifference; i++)	{	
							
							chart+="0,";
						}
						
						chart+=value;
					}
					
					else	{
						
						chart+=value;
					}
				}				
				
				if (rs.isLast())	{
					
					// Pads with zeros up to the constructor's day: a last row two days before it
					// adds ",0,0".
					long	dateDifference=Math.round((calendar.getTimeInMillis()-tempDate.getTime())/(double) MILLSECS_PER_DAY);
										
					for (int i=0; i<dateDifference; i++)	{	
						
						chart+=(",0");
					}
					
					chart+="\n";
				}
				else	{
					
					chart+=",";
				}	
			
				previousDate=tempDate;
				
			}
			stmt.close();
			
			return chart;
		}
		catch (Exception e)	{			
			
			log.error("Error arises during the generation of the sequences of data needed to render histories charts");			
		}	
		
		return chart;
	}
}
