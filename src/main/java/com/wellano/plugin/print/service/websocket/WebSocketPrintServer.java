/*
 * Dispatches text requests from a Netty WebSocket channel by action and answers each on the same
 * channel as a JSON frame. Batch print and preload split requests into copies handed to
 * WebSocketQueue, so their reply only confirms queuing. Single print runs synchronously: it reads
 * a PDF from the local cache or its URL, prints it, deletes the cache file, reports the result
 * and, on success, enqueues the document for order marking. The set-user actions rewrite keys in
 * config.properties under the application directory.
 */
package com.wellano.plugin.print.service.websocket;

import com.wellano.plugin.common.model.PluginInfo;
import com.wellano.plugin.common.util.PropertiesUtils;
import com.wellano.plugin.print.model.Constants;
import com.wellano.plugin.print.model.WebSocketPrintNotifyResponse;
import com.wellano.plugin.print.model.WebSocketPrintNotifyStatus;
import com.wellano.plugin.print.model.WebSocketPrintResponse;
import com.wellano.plugin.print.model.WebSocketPrintTask;
import com.wellano.plugin.print.model.WebSocketPrintersResponse;
import com.wellano.plugin.print.model.WebSocketRequest;
import com.wellano.plugin.print.model.WebSocketTask;
import com.wellano.plugin.print.model.WebSocketTaskDocument;
import com.wellano.plugin.print.service.PrintServer;
import com.wellano.plugin.print.util.FileUtils;
import com.wellano.plugin.print.util.ListUtils;

import io.netty.channel.Channel;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import javafx.scene.control.TextArea;

public class WebSocketPrintServer extends PrintServer {

 	/**
 	 * Number of documents per cache-queue entry when preloading.
 	 */
 	private static final int BATCH_SIZE = 10;

 	public WebSocketPrintServer() {
  	super();
 	}

 	public WebSocketPrintServer(TextArea txtLogging) {
  	super(txtLogging);
 	}

	/**
	 * Null or empty input is ignored without a reply. Unparseable JSON is replaced by a request
	 * whose action is ACTION_NOTIFY_PRINT_RESULT, so parsing errors never escape and the switch
	 * still runs.
	 */
	public void work(Channel channel, String data) {
  	if (null == data || data.length()<=0)
   		return;

  	WebSocketRequest request;

	try {
    		request = jsonToObject(data, WebSocketRequest.class);
	} catch (Exception e) {
    		request = new WebSocketRequest();
    		request.setAction(Constants.ACTION_NOTIFY_PRINT_RESULT);
	}

	switch (request.getAction()) {
	case Constants.ACTION_GET_PRINTERS:
    		getPrinters(channel, request);
    		break;
	case Constants.ACTION_PRELOAD:
    		preload(channel, request);
    		break;
	case Constants.ACTION_PRINT:
    		print(channel, request);
    		break;
	case Constants.ACTION_SET_USER:
    		setUser(channel, request);
    		break;
	case Constants.ACTION_SET_WAVE_USER:
    		setWaveUser(channel, request);
		    break;
	default:
    		returnError(channel);
    		break;
	}
 	}

 	/**
 	 * Only PRINT_TYPE_TEMU_Y2 tasks with a document list are preloaded; anything else gets a
 	 * FAILED reply. Documents go to the cache queue in groups from ListUtils.splitList with
 	 * BATCH_SIZE, each group in its own copied request, so groups never share a task object.
 	 */
 	private void preload(Channel channel, WebSocketRequest request) {
  	WebSocketPrintResponse response = new WebSocketPrintResponse();
  	response.setRequestID(request.getRequestID());
  	response.setAction(request.getAction());
  	response.setStatus(Constants.FAILED);

  	logger.info("preload document data");

  	WebSocketTask task = request.getTask();
  	if (Objects.nonNull(task) && Constants.PRINT_TYPE_TEMU_Y2.equals(task.getPrintType()) && Objects.nonNull(request.getTask().getDocuments())) {
  		List<List<WebSocketTaskDocument>> groupList = ListUtils.splitList(request.getTask().getDocuments(), BATCH_SIZE);
  		for (List<WebSocketTaskDocument> documents : groupList) {
    			WebSocketRequest req = copyWebSocketRequest(request);
    			req.getTask().setDocuments(documents);
    			WebSocketQueue.addCacheQueue(new WebSocketPrintTask(channel, req));
  		}
  		response.setStatus(Constants.SUCCESS);
  	}
  	channel.writeAndFlush(new TextWebSocketFrame(response.toJson()));
 	}

	/**
	 * Fallback reply for unrecognised actions; it always reports FAILED and carries no request ID.
	 */
	private void returnError(Channel channel) {
  	WebSocketPrintersResponse response = new WebSocketPrintersResponse();
  	response.setAction(Constants.ACTION_NOTIFY_PRINT_RESULT);
  	response.setStatus(Constants.FAILED);
  	channel.writeAndFlush(new TextWebSocketFrame(response.toJson()));
 	}

	/**
	 * Replies with the default printer, the printer list and the plugin version; this path always
	 * reports SUCCESS.
	 */
	private void getPrinters(Channel channel, WebSocketRequest request) {
  	WebSocketPrintersResponse response = new WebSocketPrintersResponse();

  	response.setRequestID(request.getRequestID());
  	response.setAction(request.getAction());
  	response.setStatus(Constants.SUCCESS);
  	response.setDefaultPrinter(getDefaultPrintServices());
  	response.setPrinters(getPrintServices());
  	response.setVersion(PluginInfo.version);

  	channel.writeAndFlush(new TextWebSocketFrame(response.toJson()));
 	}

	private void print(Channel channel, WebSocketRequest request) {
		// A null singlePrint flag counts as false and takes the batch path.
		if (request.getSinglePrint() != null && request.getSinglePrint()) {
    			singlePrint(channel, request);
  		} else {
    			batchPrint(channel, request);
  		}
 	}

	/**
	 * SUCCESS here only means a task and document list were present and got queued, not that
	 * anything printed. An empty document list enters neither branch yet still reports SUCCESS.
	 */
	private void batchPrint(Channel channel, WebSocketRequest request) {
  	WebSocketPrintResponse response = new WebSocketPrintResponse();

  	response.setStatus(Constants.FAILED);
  	response.setAction(request.getAction());

  	if (null != request.getTask() && null != request.getTask().getDocuments()) {
    		response.setTaskID(request.getTask().getTaskID());
    		List<WebSocketTaskDocument> documents = request.getTask().getDocuments();

    		// With one document the original request is queued unchanged, to both the print queue
    		// and the cache queue.
    		if (documents.size() == 1) {
            		if (Constants.NOTIFY_MODEL_ALL_IN_ONE.equals(request.getTask().getNotifyMode())) {
                  			request.getTask().setLastDocument(true);
            		}
            		WebSocketQueue.addPrintQueue(new WebSocketPrintTask(channel, request));
            		WebSocketQueue.addCacheQueue(new WebSocketPrintTask(channel, request));
    		} else if (documents.size() > 1) {
            		// Each document gets its own copied request; in all-in-one notify mode only
            		// the last is flagged, e.g. with 3 documents only i = 2 passes i + 1 == 3.
            		for (int i = 0; i < documents.size(); i++) {
                  			WebSocketTaskDocument document = documents.get(i);
                  			WebSocketRequest req = copyWebSocketRequest(request);
                  			req.getTask().setDocuments(Collections.singletonList(document));
                  			if (Constants.NOTIFY_MODEL_ALL_IN_ONE.equals(req.getTask().getNotifyMode()) && i + 1 == documents.size()) {
                        				req.getTask().setLastDocument(true);
                  			}
                  			WebSocketQueue.addPrintQueue(new WebSocketPrintTask(channel, req));
                  			WebSocketQueue.addCacheQueue(new WebSocketPrintTask(channel, req));
    			}
  		}
  		response.setStatus(Constants.SUCCESS);
  	}

  	channel.writeAndFlush(new TextWebSocketFrame(response.toJson()));
 	}

	/**
	 * Prints one document on the calling thread and reports the outcome; it needs a task with a
	 * non-empty document list and uses only the first document.
	 */
	private void singlePrint(Channel channel, WebSocketRequest request) {
  	String taskId = request.getTask().getTaskID();
  	String printer = request.getTask().getPrinter();
  	WebSocketTaskDocument document = request.getTask().getDocuments().get(0);
  	PrintServer ps = createPrintServer();

  	String fileName = document.getFileName();
  	// PRINT_TYPE_TEMU_Y2 documents are looked up under cache/ by a name from
  	// FileUtils.getFormatCacheFileName; other types use the document's own fileName, which
  	// getSinglePdfCachePath still confines to cache or singleCache.
  	if (Constants.PRINT_TYPE_TEMU_Y2.equals(request.getTask().getPrintType())) {
    		fileName = "cache/" + FileUtils.getFormatCacheFileName(document);
  	}
  	String cacheFilePath = getSinglePdfCachePath(fileName);
  	InputStream input = readSinglePdfCache(cacheFilePath);
  	String url = document.getUrl();

  	// The URL is a fallback, used only when no valid cached PDF was found.
  	if (input == null && null != url && url.length() > 0) {
                logger.warn("get document from Remote, fileName: {}", fileName);
    		input = readRemotePdf(url);
  	}

  	long printStartTime = System.currentTimeMillis();
  	Boolean printResult = false;
  	try {
        	printResult = ps.print(input, printer, (taskId + "_" + document.getDocumentID()), request.getPrintDefault(),
                	request.getPaperWidth(), request.getPaperHeight());
  	} finally {
    		// The cache file is removed whether printing succeeds, fails or throws, so a later
    		// request for the same name will not find it cached.
    		deleteSinglePdfCache(cacheFilePath);
  	}

  	logger.info("print finish, requestID:{}, taskID:{}, documentID:{}, orderType:{}, source:{}, printer:{}, result:{}, cost:{}ms",
          	request.getRequestID(), taskId, document.getDocumentID(), document.getOrderType(), document.getSource(),
          	printer, printResult, System.currentTimeMillis() - printStartTime);

  	WebSocketPrintNotifyResponse response = new WebSocketPrintNotifyResponse();

  	response.setRequestID(request.getRequestID());
  	response.setAction(Constants.ACTION_NOTIFY_PRINT_RESULT);
  	// The top-level status is always SUCCESS; the real print outcome travels per document in
  	// printStatus.
  	response.setStatus(Constants.SUCCESS);
  	response.setTaskID(taskId);
  	response.setPrinter(printer);

	WebSocketPrintNotifyStatus printStatus = new WebSocketPrintNotifyStatus();
        printStatus.setDocumentID(document.getDocumentID());
        if (printResult) {
            	printStatus.setStatus(Constants.SUCCESS);
        } else {
            	printStatus.setStatus(Constants.FAILED);
        }
        response.setPrintStatus(Collections.singletonList(printStatus));
         channel.writeAndFlush(new TextWebSocketFrame(response.toJson()));

         if (printResult) {
            	// only success mark order
            	document.setPrintCode(request.getPrintCode());
            	boolean markQueueResult = WebSocketQueue.addMarkOrderPrintedQueue(document);
            	logger.info("mark queue add, requestID:{}, taskID:{}, documentID:{}, orderType:{}, source:{}, result:{}, queueSize:{}",
                        request.getRequestID(), taskId, document.getDocumentID(), document.getOrderType(), document.getSource(),
                        markQueueResult, WebSocketQueue.sizeMarkOrderPrintedQueue());
         }
 	}

 	/**
 	 * Protected so a subclass can supply a different PrintServer; the default one is given this
 	 * server's txtLogging.
 	 */
 	protected PrintServer createPrintServer() {
        	return new PrintServer(txtLogging);
        }

        /**
         * Protected so a subclass can change how a PDF is fetched from its URL.
         */
        protected InputStream readRemotePdf(String url) {
        	return FileUtils.readPdfByUrl(url);
 	}

 	/**
 	 * Returns null for an empty path or a missing file; a file without the PDF signature is
 	 * deleted and also yields null, so singlePrint falls back to the URL.
 	 */
 	private InputStream readSinglePdfCache(String filePath) {
 		if (filePath == null || filePath.equals("")) {
 			return null;
 		}
 		File file = new File(filePath);
 		if (!file.exists()) {
  			return null;
 		}
 		if (!isPdfFile(filePath)) {
  			deleteSinglePdfCache(filePath);
  			return null;
 		}
 		return FileUtils.readFileFromPath(filePath);
 	}

 	private String getSinglePdfCachePath(String fileName) {
 		if (fileName == null || fileName.equals("")) {
  			return null;
 		}

 		// 只允许缓存目录内的文件，其他路径不读也不删
 		Path base = PropertiesUtils.applicationDirectory().toPath().toAbsolutePath().normalize();
 		// normalize() collapses .. first, so cache/../config.properties becomes
 		// base/config.properties and is rejected; Path.startsWith compares whole name elements, so
 		// cacheX/a.pdf is not inside cache, and an absolute fileName passes only if it lies inside
 		// one of the two folders.
 		Path target = base.resolve(fileName).normalize();
 		if (!target.startsWith(base.resolve("cache")) && !target.startsWith(base.resolve("singleCache"))) {
  			return null;
 		}
 		return target.toString();
 	}

 	/**
 	 * Checks only the four-byte %PDF signature; a shorter read or an IOException counts as not a
 	 * PDF.
 	 */
 	private boolean isPdfFile(String filePath) {
 		try (InputStream input = new FileInputStream(filePath)) {
  			byte[] header = new byte[4];
  			int read = input.read(header);
  			return read == 4 && header[0] == '%' && header[1] == 'P' && header[2] == 'D' && header[3] == 'F';
 		} catch (IOException e) {
  			logger.error("check single pdf cache error, filePath:{}", filePath, e);
  			return false;
 		}
 	}

 	/**
 	 * Does nothing when the path is null, empty or already gone; a false result from
 	 * FileUtils.deleteFile is only logged.
 	 */
 	private void deleteSinglePdfCache(String filePath) {
 		if (filePath == null || filePath.equals("")) {
  			return;
 		}
 		File file = new File(filePath);
 		if (!file.exists()) {
  			return;
 		}
 		boolean result = FileUtils.deleteFile(filePath);
 		if (!result) {
  			logger.warn("delete single pdf cache failed, filePath:{}", filePath);
 		}
 	}

 	/**
 	 * Copies request-level fields and builds a fresh task with ID, printer, notify mode, print
 	 * type and singlePrint, the latter taken from the request rather than the task. Documents and
 	 * the last-document flag are not copied, so callers set documents themselves.
 	 */
 	private WebSocketRequest copyWebSocketRequest(WebSocketRequest request){
        	WebSocketRequest req = new WebSocketRequest();
        	req.setRequestID(request.getRequestID());
        	req.setAction(request.getAction());
        	req.setVersion(request.getVersion());
        	req.setSinglePrint(request.getSinglePrint());
        	req.setPrintDefault(request.getPrintDefault());
        	req.setPaperWidth(request.getPaperWidth());
        	req.setPaperHeight(request.getPaperHeight());
        	req.setPrintCode(request.getPrintCode());

        	WebSocketTask task = new WebSocketTask();
        	task.setTaskID(request.getTask().getTaskID());
        	task.setPrinter(request.getTask().getPrinter());
        	task.setNotifyMode(request.getTask().getNotifyMode());
        	task.setSinglePrint(request.getSinglePrint());
			task.setPrintType(request.getTask().getPrintType());
        	req.setTask(task);
        	return req;
 	}

	/**
	 * Stores the request ID as print.p; when a different non-empty print.p was stored before,
	 * print.d is blanked too. Any failure while writing turns the reply into FAILED.
	 */
	private void setUser(Channel channel, WebSocketRequest request) {
  	WebSocketPrintersResponse response = new WebSocketPrintersResponse();

  	response.setRequestID(request.getRequestID());
  	response.setAction(request.getAction());
  	response.setStatus(Constants.SUCCESS);
  	Properties properties = PropertiesUtils.readPropertiesByFileName("config.properties");
        String puid = properties.getProperty("print.p");
  	try {
	properties.setProperty("print.p", request.getRequestID());
        if (puid != null && !puid.equals("") && !puid.equals(request.getRequestID())){
            properties.setProperty("print.d", "");
        }
        // 设置完成后再打开文件，出错时不清空原有配置
        try (FileOutputStream fos = new FileOutputStream(new File(PropertiesUtils.applicationDirectory(), "config.properties"))) {
            properties.store(fos,"p,d");
        }
    } catch (Exception e) {
        logger.error("读取文件报错", e);
        response.setStatus(Constants.FAILED);
    }
    channel.writeAndFlush(new TextWebSocketFrame(response.toJson()));
 }

 /**
  * Records a user and wave pair in config.properties as print.wp and print.ww, blanking print.wd
  * whenever the stored pair no longer matches.
  */
 private void setWaveUser(Channel channel, WebSocketRequest request) {
  WebSocketPrintersResponse response = new WebSocketPrintersResponse();

  response.setRequestID(request.getRequestID());
  response.setAction(request.getAction());
  response.setStatus(Constants.SUCCESS);
  Properties properties = PropertiesUtils.readPropertiesByFileName("config.properties");
        String puid = properties.getProperty("print.wp");
        String waveId = properties.getProperty("print.ww");
        logger.info("************* setWaveUser ************************"+request.getRequestID());
        try {
 String requestId = request.getRequestID();
 String puidStr = "";
 String waveIdStr = "";
 if(requestId != null && !"".equals(requestId)){
 // The request ID is read as puid,waveId, e.g. u1,w9 gives puidStr u1 and waveIdStr w9; an ID
 // without a comma throws ArrayIndexOutOfBoundsException, which the catch turns into FAILED. A
 // null or empty ID stores empty values.
 String [] puidAndWaveId = requestId.split(",");
 	puidStr = puidAndWaveId[0];
 	waveIdStr = puidAndWaveId[1];
}
 properties.setProperty("print.wp", puidStr);
        // Trace with stored print.wp u1 and print.ww w9: u2,w9 takes this branch and blanks wd;
        // u1,w10 blanks wd in the else branch; u1,w9 changes nothing but rewriting print.wp. A
        // missing stored ww is filled in and wd blanked.
        if (puid != null && !puid.equals("") && !puid.equals(puidStr)){
            properties.setProperty("print.ww", waveIdStr);
            properties.setProperty("print.wd", "");
        }else{
            if (waveId != null && !waveId.equals("") && !waveId.equals(waveIdStr)){
                properties.setProperty("print.ww", waveIdStr);
                properties.setProperty("print.wd", "");
            }
            if (waveId == null || waveId.equals("")){
                properties.setProperty("print.ww", waveIdStr);
                properties.setProperty("print.wd", "");
            }

        }
        // 设置完成后再打开文件，出错时不清空原有配置
        try (FileOutputStream fos = new FileOutputStream(new File(PropertiesUtils.applicationDirectory(), "config.properties"))) {
            properties.store(fos,"p,d");
        }
    } catch (Exception e) {
        logger.error("读取文件报错", e);
        response.setStatus(Constants.FAILED);
    }
        channel.writeAndFlush(new TextWebSocketFrame(response.toJson()));
}
}
