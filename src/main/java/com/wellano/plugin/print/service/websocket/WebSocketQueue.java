/*
 * Holds the static queues that the WebSocket print threads share, each wrapped by small add, pop,
 * peek or size helpers. The usual flow is this: cache processors block on cacheQueue, download
 * each document, mark the matching task already in printQueue through setCacheStatus, and then
 * signal through cacheReadyQueue. allInOneQueue is private and is reached only through
 * addAllInOneQueue and fetchAllInOneQueue. markOrderPrintedQueue hands documents to a blocking
 * consumer.
 */
package com.wellano.plugin.print.service.websocket;

import com.wellano.plugin.print.model.WebSocketPdfResult;
import com.wellano.plugin.print.model.WebSocketPrintNotifyStatus;
import com.wellano.plugin.print.model.WebSocketPrintTask;
import com.wellano.plugin.print.model.WebSocketTask;
import com.wellano.plugin.print.model.WebSocketTaskDocument;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 同步队列：缓存、接收和处理结果
 *  cacheQueue 缓存任务队列，用以获取PDF本地缓存
 *  printQueue 打印任务队列，缓存完成后放入，用以打印以及成功后的回调
 *  singleCacheQueue 获取单个订单形式的缓存数据生成打印文件
 *  allInOneQueue 合单的打印通知状态
 *  markOrderPrintedQueue 标记订单已打印相关业务逻辑处理
 */
public class WebSocketQueue {

    private static final Logger logger = LoggerFactory.getLogger(WebSocketQueue.class);

    /**
     * Unbounded blocking queue, so add never fails for lack of room and popCacheQueue waits until
     * a task arrives.
     */
    public static LinkedBlockingQueue<WebSocketPrintTask> cacheQueue = new LinkedBlockingQueue<>();
    /**
     * Non-blocking queue: readers get null rather than waiting when it is empty.
     */
    public static Queue<WebSocketPrintTask> printQueue = new ConcurrentLinkedQueue<>();
    public static Queue<WebSocketPdfResult> singleCacheQueue = new ConcurrentLinkedQueue<>();
    private static Queue<WebSocketPrintNotifyStatus> allInOneQueue = new ConcurrentLinkedQueue<>();
    protected static LinkedBlockingQueue<WebSocketTaskDocument> markOrderPrintedQueue = new LinkedBlockingQueue<>();
    /**
     * Has no capacity: a value passes only when a sender and a receiver meet, so an offer succeeds
     * only if some thread is already waiting to receive.
     */
    public static final SynchronousQueue<Boolean> cacheReadyQueue = new SynchronousQueue<>();

    /**
     * 获取待下载缓存队列的队列大小
     *
     * @return
     */
    public static int sizeCacheQueue() {
        return cacheQueue.size();
    }

    /**
     * 获取当前带打印队列的队列大小
     *
     * @return
     */
    public static int sizePrintQueue() {
        return printQueue.size();
    }

    /**
     * 获取标记订单已打印队列的队列大小
     *
     * @return
     */
    public static int sizeMarkOrderPrintedQueue() {
        return markOrderPrintedQueue.size();
    }

    /**
     * 添加打印记录到本地队列
     *
     * @param printTask
     * @return
     */
    public static Boolean addPrintQueue(WebSocketPrintTask printTask) {
        return printQueue.add(printTask);
    }

    /**
     * 从本地队列摘取打印记录并删除
     *
     * @return
     */
    public static WebSocketPrintTask popPrintQueue() {
        // Removes the head; returns null on an empty queue.
        return printQueue.poll();
    }

    /**
     * 从本地队列摘取打印记录
     *
     * @return
     */
    public static WebSocketPrintTask getPrintQueue() {
        // Leaves the head in place, so repeated calls return the same task until popPrintQueue
        // removes it; null when empty.
        return printQueue.peek();
    }

    /**
     * 添加缓存队列
     *
     * @param printTask
     * @return
     */
    public static Boolean addCacheQueue(WebSocketPrintTask printTask) {
        return cacheQueue.add(printTask);
    }

    /**
     * 从缓存队列中获取打印任务，准备下载
     *
     * @return
     */
    public static WebSocketPrintTask popCacheQueue() throws InterruptedException {
        // Blocks the calling thread until a task exists; the InterruptedException it can throw is
        // how a cache processor is told to stop.
        return cacheQueue.take();
    }

    /**
     * 添加到单个订单缓存队列
     *
     * @return
     */
    public static Boolean addSingleCacheQueue(WebSocketPdfResult pdfResult) {
        return singleCacheQueue.add(pdfResult);
    }

    /**
     * 从单个订单缓存队列中获取打印任务，准备下载
     *
     * @return
     */
    public static WebSocketPdfResult popSingleCacheQueue() {
        // Returns null instead of waiting when nothing is queued.
        return singleCacheQueue.poll();
    }

    /**
     * 重置文件缓存的状态
     *
     * @param taskID
     * @param documentID
     * @param cacheStatus
     */
    public static void setCacheStatus(String taskID, String documentID, Boolean cacheStatus) {
        // The iterator of a ConcurrentLinkedQueue is weakly consistent, so tasks added or removed
        // during the loop may or may not be visited; if no task matches, nothing changes.
        for (WebSocketPrintTask printTask : printQueue) {
            WebSocketTask task = printTask.getRequest().getTask();
            // Only the first document of each task is compared, and the loop stops at the first
            // match, so when two queued tasks share these IDs only the earlier one is updated.
            if (task.getTaskID().equals(taskID)
                    && task.getDocuments().get(0).getDocumentID().equals(documentID)) {
                task.setCacheStatus(cacheStatus);
                break;
            }
        }
    }

    /**
     * 添加打印通知状态到合单队列
     *
     * @param status
     * @return
     */
    public static Boolean addAllInOneQueue(WebSocketPrintNotifyStatus status) {
        return allInOneQueue.add(status);
    }

    /**
     * 添加订单到 markOrderPrintedQueue
     *
     * @param document
     * @return
     */
    public static Boolean addMarkOrderPrintedQueue(WebSocketTaskDocument document) {
        return markOrderPrintedQueue.add(document);
    }

    /**
     * 从 markOrderPrintedQueue 中取出订单
     *
     * @return
     */
    public static WebSocketTaskDocument popMarkOrderPrintedQueue() throws InterruptedException {
        // Blocks until a document is queued, like popCacheQueue.
        return markOrderPrintedQueue.take();
    }

    /**
     * 获取合单信息，并清空合单队列
     *
     * @return
     */
    public static List<WebSocketPrintNotifyStatus> fetchAllInOneQueue() {
        List<WebSocketPrintNotifyStatus> list = new ArrayList<>();
        // 逐个取出，复制与清空之间新加入的状态不会丢失
        WebSocketPrintNotifyStatus status;
        // The loop ends when poll returns null, so an empty queue yields an empty list, never
        // null.
        while ((status = allInOneQueue.poll()) != null) {
            list.add(status);
        }
        return list;
    }

    /**
     * Standalone demo that touches none of the shared queues: it prints 0 to 9 in insertion order,
     * then "size:10".
     */
    public static void main(String[] args) {
        //遍历队列
        Queue<Integer> queue = new ConcurrentLinkedQueue<>();
        queue.add(0);
        queue.add(1);
        queue.add(2);
        queue.add(3);
        queue.add(4);
        queue.add(5);
        queue.add(6);
        queue.add(7);
        queue.add(8);
        queue.add(9);
        for (Integer task : queue) {
            System.out.println(task);
        }
        System.out.println("size:" + queue.size());
        queue.clear();
    }

}
