/*
 * Serves files stored under /static in the web application by request servlet path, and returns
 * the Angular index.html for any path with no such file, so client-side routes still load the app.
 * Found files are streamed unchanged, with a content type taken from the extension map; the
 * fallback page is read into memory, its base href set to the deployment context path, and sent as
 * UTF-8 HTML.
 */
package com.galtetra.web;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

public class AngularStaticResourceClient extends HttpServlet {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Keys are extensions without the dot, and lookup is case-sensitive, so "PNG" finds no type.
	 */
	private static Map<String, String> contentTypeMap = new HashMap<String, String>();
	
	static {
		contentTypeMap.put("js", "text/javascript");
		contentTypeMap.put("json", "application/json");
		contentTypeMap.put("map", "application/json");
		contentTypeMap.put("jpeg", "image/jpeg");
		contentTypeMap.put("jpg", "image/jpeg");
		contentTypeMap.put("png", "image/png");
		contentTypeMap.put("woff", "font/woff");
		contentTypeMap.put("woff2", "font/woff2");
		contentTypeMap.put("svg", "image/svg+xml");
		contentTypeMap.put("css", "text/css");
		contentTypeMap.put("ico", "image/vnd.microsoft.icon");
		contentTypeMap.put("otf", "font/otf");
	}
	
	/**
	 * Default constructor. 
	 */
	public AngularStaticResourceClient() {
	}

	/**
 	 * @see HttpServlet#doGet(HttpServletRequest, HttpServletResponse)
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		/* 
		 * Here we try to read the resource normally and if it is not found,
		 * we return the angular main page index.html instead.
		 */
		String path = request.getServletPath();

		InputStream is = getServletContext().getResourceAsStream("/static/"+path);
		// A null stream means no such resource, which selects the index fallback.
		if (is != null) {
			Optional<String> contentType = getContentType(path);
			// An unknown extension leaves the content type unset.
			if (contentType.isPresent()) {
				response.setContentType(contentType.get());
			}
			ServletOutputStream out = response.getOutputStream();
			// The finally closes the resource even if copying to the client fails.
			try {
				IOUtils.copy(is, out);
			} finally {
				is.close();
			}
			response.flushBuffer();
			response.setStatus(HttpServletResponse.SC_OK);
		}else{
			log("Return angular main page for path '"+path+"'");

			loadIndexPage(response);
		}

	}
	
	private void loadIndexPage(HttpServletResponse response) throws IOException {
		/* 
		 * one must change base href when index.html is returned according to the 
		 * real server path where the application is deployed.
		 */
		InputStream is = getServletContext().getResourceAsStream("/static/index.html");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			IOUtils.copy(is, out);
		} finally {
			is.close();
		}
		String result = out.toString("UTF-8");
		// Matches a base tag whose href holds only slashes and word characters; with context path
		// "/app", <base href="/"> becomes <base href="/app/">. Only the first match is replaced.
		result = result.replaceFirst("<base href=\"[\\/\\w]*\">", "<base href=\""+getServletContext().getContextPath()+"/\">");
		response.setContentType("text/html;charset=UTF-8");
		response.getWriter().append(result);
		response.flushBuffer();
		response.setStatus(HttpServletResponse.SC_OK);
	}

	private Optional<String> getContentType(String path) {
		String[] parts = path.split("\\.");
		// For "/main.js", the parts are "/main" and "js", so "js" is looked up; a dotless path
		// such as "/about" looks up "/about" itself and yields empty.
		String fileExtension = parts[Math.max(parts.length - 1, 0)];
		String contentType = contentTypeMap.get(fileExtension);
		if(null == contentType) {
			System.out.println("No content-type found for file extension '"+fileExtension+"'");
		}
		return Optional.ofNullable(contentType);
	}


	
}
