/*
 * Answers a GET by taking the host, port, user name and password from the session's "serverForm"
 * bean, fetching the server configuration as a DOM document through JMQConfig, and writing it back
 * as indented XML. Without that bean it replies 403 and writes no body.
 */
package com.syrorio.jms.admin.archive;

import com.syrorio.jms.admin.form.ServerForm;
import com.syrorio.jms.server.JMQConfig;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;

public class ExportServlet extends HttpServlet
{
	private static final String JBMQ_MIME_TYPE = "text/xml";
	
	public void doGet( HttpServletRequest request, HttpServletResponse response )
		throws ServletException, IOException
	{
		// Get the server form Bean from the session
		ServerForm serverForm = ( ServerForm ) request.getSession().getAttribute( "serverForm" );
		// No session bean means the login details are gone, so the request is refused before any
		// content type or status is set.
		if( serverForm == null )
		{
			response.sendError( HttpServletResponse.SC_FORBIDDEN, "Connection Timed Out" );
			return;
		}
		
		// Set the desired MIME type and response code
		response.setContentType( JBMQ_MIME_TYPE );
		response.setStatus( HttpServletResponse.SC_OK );
		
      PrintWriter sos = response.getWriter();
      try
      { 	  
			Document doc = null;

			// Get the port number
			int portNumber = Integer.parseInt( serverForm.getHostPort() );
			
			// Get the server configuration
		      doc = JMQConfig.getConfiguration( serverForm.getHostName(), portNumber, serverForm.getUserName(),
						serverForm.getPassword() );
         
			// Send the xml text back to the servlet client
			OutputFormat of = new OutputFormat( doc );
		     	of.setIndent( 2 );
		     	of.setLineWidth( 60 );
			XMLSerializer serializer = new XMLSerializer( sos, of );
		      serializer.asDOMSerializer();
		      serializer.serialize( doc.getDocumentElement() );
			sos.flush();      
		}
		catch( Exception e )
		{
			// The 200 status and XML content type are already set, so a failed port parse, fetch
			// or serialization sends the stack trace as the body.
			e.printStackTrace( sos );
			sos.flush();
		}
	}
}
