/*
 * Loads client connection settings from a properties resource, or from built-in defaults when the
 * resource is missing, then uses them to start a session and fetch an image. The image request
 * goes by session ID when a session starts, else by username, and the bytes received are written
 * to a local JPEG file.
 */
package com.dalrevel.client.test;

import com.dalrevel.client.DraveVexClient;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The test class for the DraveVex Client library.
 * 
 */
public class Test {
    /**
     * Null after a read failure, which makes run do nothing.
     */
    private Properties props;

    public static void main(String[] args) {
	String propsfile = "client.properties";
	if (args.length > 0) {
	    propsfile = args[0];
	}

	Test test = new Test(propsfile);
	test.run();
    }

    public Test(String propsfile) {
	InputStream istream = null;
	try {
	    props = new Properties();

	    // The name is resolved relative to this class's package unless it starts with a slash, per
	    // Class.getResourceAsStream.
	    istream = getClass().getResourceAsStream(propsfile);
	    if (istream != null) {
		props.load(istream);
	    } else {
		// Fall back to default connection settings
		System.out.println("Unable to load properties file " + propsfile);
		props.put("server", "192.168.78.103");
		props.put("port", "8080");
		props.put("context", "dravevex");
		props.put("secret", "secret");
		props.put("ssl", "true");
		props.put("self-signed", "true");
		props.put("username", "admin");
	    }
	} catch (IOException e) {
	    props = null;
	    e.printStackTrace();
	} finally {
	    if (istream != null) {
		try {
		    istream.close();
		} catch (IOException e) {
		    e.printStackTrace();
		}
	    }
	}
    }

    public void run() {
	if (props != null) {
	    DraveVexClient client = new DraveVexClient(props);

	    String username = props.getProperty("username", "admin");
	    String response = client.startSession(username);

	    byte[] image = null;
	    // A null or empty reply counts as a failed session start.
	    if ((response != null) && !"".equals(response)) {
		System.out.println("Session ID = " + response);
		image = client.sendImageRequestBySessionId(response);
	    } else {
		System.out.println("Error starting session: " + client.getError());
		image = client.sendImageRequestByUsername(username);
	    }

	    if (image == null) {
		System.out.println("Error retrieving the image: " + client.getError());
	    } else {
		System.out.println("Image type = " + client.getContentType());
		OutputStream ostream = null;
		try {
		    // Written to the working directory, replacing any existing file of that name.
		    ostream = new FileOutputStream("Turing.jpg");
		    ostream.write(image);
		} catch (IOException e) {
		    e.printStackTrace();
		} finally {
		    if (ostream != null) {
			try {
			    ostream.close();
			} catch (IOException e) {
			    e.printStackTrace();
			}
		    }
		}
	    }
	}
    }
}
