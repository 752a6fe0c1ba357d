package net.za.pwnconsulting.dblayer.trans.support;

/**
 * This class is used to define that a SERIAL field
 * value should be passed into some of the parameters for an SQL Statement.
 *
 * The logic for this parameter is that the batch and the SQLCommand this
 * parameter refers too should be executed in the transaction.
 *
 */

public class SerialField {

	private String mBatchName;
	private String mSQLCommandName;
	/**
	 * Both placeholders hold the same text; a batch may go unnamed, but a command may not use the
	 * placeholder name.
	 */
	public static final String UNNAMED_BATCH_NAME = "__UNKNOWN__";
	public static final String UNNAMED_SQLCOMMAND_NAME = "__UNKNOWN__";

	/**
	 * A null command name throws NullPointerException at the equals call; a null batch name is
	 * accepted as given.
	 */
	public SerialField(String pBatchName, String pSQLCommandName) throws SerialFieldException {
		if (pSQLCommandName.equals(UNNAMED_SQLCOMMAND_NAME)) {
			throw new SerialFieldException("It is not allowed to refer to a SQLCommand using the name [" + UNNAMED_SQLCOMMAND_NAME + "]");
		}
		mBatchName = pBatchName;
		mSQLCommandName = pSQLCommandName;
	}

	/**
	 * The batch is marked unnamed; this constructor does not check the command name.
	 */
	public SerialField(String pSQLCommandName) {
		mBatchName = UNNAMED_BATCH_NAME;
		mSQLCommandName = pSQLCommandName;
	}

	public String getBatchName() {
		return mBatchName;
	}

	public String getSQLCommandName() {
		return mSQLCommandName;
	}
}
