/*
 * Load-tests a configured DBLayer with 100 threads. Each thread loops forever, picks one of four
 * fixed queries at random, runs it against the "crm_eppix" pool and prints how long it took. main
 * registers the "Test" configuration and fetches its DBLayer, waits 20 seconds, then calls run()
 * to start the threads. Each thread does its own configuration lookup and keeps its own min, max
 * and mean timings.
 */
package net.za.pwnconsulting.dblayer;

import java.util.Date;
import java.util.List;
import java.util.Vector;

import net.za.pwnconsulting.javaconfig.support.ApplicationContextLocator;

/**
 * Will launch a number of threads that execute queries against the database.
 *
 */
public class DBLayerPerformanceTest {


	public DBLayerPerformanceTest() {
	}

	public void run() {
		Vector vThreads = new Vector();

		// Each thread is started as soon as it is built, so early threads are already querying
		// while later ones are created; the index only labels log lines.
		for ( int i = 0; i < 100; i++ ) {
			SimulationThread vThread = new SimulationThread( i );
			vThread.start();
			vThreads.add( vThread );
		}
	}

	public static void main( String[] args ) {
		try {
			// A failure in configuration or DBLayer lookup lands in the catch below before the
			// pause, so no thread is started in that case.
			new ApplicationContextLocator().getApplicationContext().addBasicConfiguration( "/properties/j2ee-app.xml",
			    "Test" );
			new ApplicationContextLocator().getApplicationContext().getDBLayer( "Test" );

			System.out.println( "Sleeping 20 seconds...." );
			Thread.sleep( 20000 );
			System.out.println( "Main thread awoke.  Starting 100 threads simulating 100 users" );

			DBLayerPerformanceTest vDBLayerTest = new DBLayerPerformanceTest();
			vDBLayerTest.run();

			System.out.println( "100 Threads started..." );

		}
		catch ( Exception e ) {
			System.out.println( "Exception: " + e.getMessage() );
			e.printStackTrace();
		}
	}

	/**
	 * All timing figures live in locals of run(), so threads share no statistics with each other.
	 */
	class SimulationThread extends Thread {
		private int mIndex = 0;

		public SimulationThread( int pIndex )
		{
			System.out.println( "Thread " + pIndex + " starting..." );
			mIndex = pIndex;
		}

		@Override
		public void run() {
			// The query set
			String vSQL[] = {
			    "SELECT round(sum(charge),2) spend FROM bill_0120030301, sbd_sub_dets, crm_subs_extra WHERE subscriber_id = sbd_subscriber_id and sbd_bill_ac_no = eppix_msisdn and group_name = ? UNION SELECT round(sum(charge),2) spend FROM bill_0120030201, sbd_sub_dets, crm_subs_extra WHERE subscriber_id = sbd_subscriber_id and sbd_bill_ac_no = eppix_msisdn and group_name = ? UNION SELECT round(sum(charge),2) spend FROM bill_0120030101, sbd_sub_dets, crm_subs_extra WHERE subscriber_id = sbd_subscriber_id and sbd_bill_ac_no = eppix_msisdn and group_name = ?",
			    "select count(*) AS num_lines from crm_corp_extra a, sbd_sub_dets b where a.eppix_acc_no = b.sbd_bill_ac_no and a.group_name = ?",
			    "SELECT a.*,b.sbd_bill_ac_no as corp_acc_no,c.*,ls_description, lt_description, b.sbd_firstname as eppix_name, b.sbd_package_code as package,b.sbd_address1 as postadd_line1, b.sbd_address2 as postadd_line2, b.sbd_address3 as postadd_line3,b.sbd_address4 as postadd_city,b.sbd_postcode as postadd_code,sbd_sub_tel as telephone,sbd_fax as fax, sbd_dob as birthday,sbd_email as e_mail, sbd_dialling_no FROM outer(crm_subs_extra a), sbd_sub_dets b, outer(ls_loyalty_subs c, ls_loyalty_status d, lt_loyalty_type e) WHERE a.eppix_msisdn = b.sbd_dialling_no AND sbd_dialling_no = ?  AND c.ls_msisdn_no = b.sbd_dialling_no AND c.ls_status = d.ls_type AND c.ls_type = e.lt_type",
			    "select first 500 customer,alpha,name,address1,address2,address3,date_last_issue, date_created, analysis_codes2, credit_limit, cumulative_sales, bank_account_no, bank_address1,analysis_code_6, delivery_method, bank_branch_code,cp_lower_value,address6,fax,paydays2 from slcustm" };
			// Rows line up with vSQL by index: the first query repeats one group name for its
			// three placeholders, the next two take one value each, and the last has no
			// placeholders, so null is passed.
			Object vParams[][] = { { "CRM Test Group", "CRM Test Group", "CRM Test Group" }, { "Religous Group" }, { "8X0000000000" }, null };
			int i = 0;
			int min = 1000000;
			int max = 0;
			double ave = 0;
			// Count of number of runs

			int j = 0;

			try {
				new ApplicationContextLocator().getApplicationContext().addBasicConfiguration(
				    "/properties/j2ee-app.xml", "Test" );
				DBLayer vDBLayer = new ApplicationContextLocator().getApplicationContext().getDBLayer( "Test" );
				// Never exits: the inner catch logs a failed query and goes on, and only a setup
				// failure reaches the outer catch and ends the thread.
				while ( true ) {
					try {
						// Create a random number between 0-3, and that is the query that
						// we will execute...
						double vRandom = Math.random() * 3;
						// Rounding yields 0 to 3 unevenly: 0 comes from [0,0.5), 1 from [0.5,1.5),
						// 2 from [1.5,2.5) and 3 from [2.5,3), so queries 0 and 3 run about half
						// as often as 1 and 2.
						i = ( int ) Math.round( vRandom );

						System.out.println( "Running query " + i + " in thread " + mIndex + "...." );
						Date vStart = new Date();

						// Run that query...
						List vRes = vDBLayer.queryDatabase( vSQL[i], vParams[i], "crm_eppix" );

						if ( i == 3 )
							System.out.println( "======================================================================" );

						System.out.println( "Vector result size: " + vRes.size() );

						Date vEnd = new Date();
						// Converts the millisecond gap to seconds, e.g. 1250 ms gives 1.25.
						double vDiff = ( ( vEnd.getTime() - vStart.getTime() ) / 1000.0 );

						j++;

						// min and max store truncated whole seconds, so a 1.25 s run records 1 and
						// any sub-second run records 0, while ave adds the exact fraction; min's
						// large starting value is replaced on the first run.
						if ( vDiff <= min ) {
							min = ( int ) vDiff;
						}

						if ( vDiff >= max ) {
							max = ( int ) vDiff;
						}

						ave += vDiff;

						System.out.println( "Finished running query "
						    + i
						    + " in thread "
						    + mIndex
						    + " - time was "
						    + ( long ) vDiff
						    + " seconds."
						    + " This is run ["
						    + j
						    + "]" );

						// Every 50th run prints the mean as the summed exact times divided by the
						// run count.
						if ( j % 50 == 0 ) {
							// Print out the min and max times
							System.out.println( "The mean is: "
							    + ( ave / j )
							    + ", min is "
							    + min
							    + ", max is "
							    + max );
						}

						// Sleep a random 0-5 milliseconds.
						double vSleep = Math.random() * 5;
						// Rounding a value below 5 gives a pause of 0 to 5 ms.
						sleep( Math.round( vSleep ) );
					}
					catch ( Exception e ) {
						System.out.println( "Exception in thread [" + mIndex + "]: " + e.getMessage() );
					}
				}
			}
			catch ( Exception e ) {
				System.out.println( "Exception in thread [" + mIndex + "]: " + e.getMessage() );
			}
		}
	}
}
