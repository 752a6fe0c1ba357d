package com.ibm.websphere.ce.cm;

import java.sql.SQLException;

// Stands for WebSphere's StaleConnectionException, which IBMWebSphereJDBC2DSRDBMSVendor matches by class name.
public class StaleConnectionException extends SQLException
{
}
