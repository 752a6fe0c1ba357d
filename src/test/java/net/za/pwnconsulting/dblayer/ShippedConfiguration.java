package net.za.pwnconsulting.dblayer;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.za.pwnconsulting.dblayer.config.DBLayerConfiguration;
import net.za.pwnconsulting.javaconfig.core.BasicConfiguration;

/**
 * Builds a DBLayerConfiguration the way the application context does, from the shipped
 * /properties/dblayer.xml with parts of its text replaced; both documents go to temporary files.
 */
public final class ShippedConfiguration
{
    private ShippedConfiguration()
    {
    }

    /**
     * @param pReplacements pairs of text in the shipped document and the text to put in its place
     */
    public static DBLayerConfiguration load( String... pReplacements ) throws Exception
    {
        String vDocument;
        // A missing resource gives null, so the read below would fail with a NullPointerException.
        try( InputStream vIn = ShippedConfiguration.class.getResourceAsStream( "/properties/dblayer.xml" ) )
        {
            vDocument = new String( vIn.readAllBytes(), StandardCharsets.UTF_8 );
        }
        // Arguments come in pairs; an odd count fails at pReplacements[i + 1].
        for( int i = 0; i < pReplacements.length; i += 2 )
        {
            // A change to the shipped document fails loudly here instead of silently leaving a
            // pool out.
            if( !vDocument.contains( pReplacements[i] ) )
                throw new IllegalArgumentException( "Not in the shipped document: " + pReplacements[i] );
            // String.replace changes every occurrence of the text, not only the first.
            vDocument = vDocument.replace( pReplacements[i], pReplacements[i + 1] );
        }
        File vDBLayer = write( vDocument );
        // The j2ee-app document points at the edited copy by its absolute path.
        File vJ2EEApp = write( "<j2ee-app><dblayer configfile_path=\"" + vDBLayer.getAbsolutePath() + "\"/></j2ee-app>" );
        return new DBLayerConfiguration( new BasicConfiguration( vJ2EEApp.getAbsolutePath() ) );
    }

    private static File write( String pText ) throws Exception
    {
        File vFile = File.createTempFile( "dblayer", ".xml" );
        // The temporary files are removed at JVM exit, not when the configuration shuts down.
        vFile.deleteOnExit();
        Files.write( vFile.toPath(), pText.getBytes( StandardCharsets.UTF_8 ) );
        return vFile;
    }
}
