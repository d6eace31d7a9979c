/*
 * Starts the print plugin. It clears old cache files, then launches scheduled background runners
 * for caching, printing, single-order and wave PDFs, expired-cache cleanup and order marking.
 * After that it serves WebSocket connections with Netty until the server channel closes. The
 * runners share work only through the static queues in WebSocketQueue. run blocks its caller for
 * the life of the server. On any exit it shuts down the Netty groups and marks the UI log as
 * stopped.
 */
package com.wellano.plugin.print.service.websocket;

import com.wellano.plugin.common.concurrent.NamedThreadFactory;
import com.wellano.plugin.common.util.NetUtils;
import com.wellano.plugin.common.util.PropertiesUtils;
import com.wellano.plugin.common.view.UiLogUtils;
import com.wellano.plugin.print.model.Constants;
import com.wellano.plugin.print.service.runner.ClearCacheRunner;
import com.wellano.plugin.print.util.FileUtils;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.io.File;
import java.util.Properties;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.TextArea;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebSocketServer {

    private static final Logger logger = LoggerFactory.getLogger(WebSocketServer.class);

    /**
     * Set only by a constructor; the no-arg form uses Constants.PORT.
     */
    private int port;

    public WebSocketServer() {
        this(Constants.PORT);
    }

    public WebSocketServer(int port) {
        this.port = port;
    }

    public void run(TextArea txtLogging) throws Exception {
        //清理缓存文件
        String folderPath = PropertiesUtils.applicationDirectory().getAbsolutePath() + File.separator;
        String cachePath = folderPath + "cache/";
        // Done before any runner starts, so the clearing cannot race with processors writing new
        // files into the same folder.
        FileUtils.deleteFolderFile(cachePath);

        Properties properties = PropertiesUtils.readPropertiesByFileName("config.properties");
        String puid = properties.getProperty("print.p");
        String date = properties.getProperty("print.d");
        String wavePuid = properties.getProperty("print.wp");
        String waveDate = properties.getProperty("print.wd");
        logger.info("waveData:" + waveDate);
        // The null and empty checks matter: with an empty key the path would be "singleCache//",
        // pointing the cleanup at the whole singleCache folder rather than one subfolder.
        if(puid != null && !puid.equals("")){
            //单独订单缓存文件,按日期删除
            FileUtils.deleteFolderFile(folderPath + "singleCache/" + puid + "/", 5, date);
        }
        if(wavePuid != null && !wavePuid.equals("")){
            FileUtils.deleteFolderFile(folderPath + "singleCache/" + wavePuid + "/", 5, waveDate);
        }

        //启动监控缓存线程
        ScheduledThreadPoolExecutor executorCache = new ScheduledThreadPoolExecutor(1,
                new NamedThreadFactory("print-cache-watch", false));
        WebSocketTaskCacheRunner webSocketTaskCacheRunner = new WebSocketTaskCacheRunner(Constants.CACHE_THREAD_NUM, 200);
        // Called once on this thread so the cache processors start at once instead of after the
        // 30-second initial delay; later ticks only top up the pool.
        webSocketTaskCacheRunner.run();
        executorCache.scheduleAtFixedRate(webSocketTaskCacheRunner, 30, 30, TimeUnit.SECONDS);
        logger.info("缓存监控程序已启动。。。");

        //启动监控打印机线程
        ScheduledThreadPoolExecutor executorPrint = new ScheduledThreadPoolExecutor(1,
                new NamedThreadFactory("print-job-watch", false));
        WebSocketTaskPrintRunner webSocketTaskPrintRunner = new WebSocketTaskPrintRunner(1, 200, txtLogging);
        // Same pattern as the cache runner: start now, then re-check every 30 seconds.
        webSocketTaskPrintRunner.run();
        executorPrint.scheduleAtFixedRate(webSocketTaskPrintRunner, 30, 30, TimeUnit.SECONDS);
        logger.info("打印监控程序已启动。。。");

        //启动指定订单缓存线程
        ScheduledThreadPoolExecutor executorSingleCache = new ScheduledThreadPoolExecutor(1,
                new NamedThreadFactory("print-single-cache-watch", false));
        WebSocketTaskSingleCacheRunner webSocketTaskSingleCacheRunner = new WebSocketTaskSingleCacheRunner(1, 200);
        // No direct run call: the first execution happens immediately because the initial delay is
        // 0, then repeats every second.
        executorSingleCache.scheduleAtFixedRate(webSocketTaskSingleCacheRunner, 0, 1, TimeUnit.SECONDS);
        logger.info("单个订单缓存程序已启动。。。");

        //拉取指定订单pdf列表线程
        ScheduledThreadPoolExecutor executorSinglePdf = new ScheduledThreadPoolExecutor(1,
                new NamedThreadFactory("print-single-pdf-watch", false));
        WebSocketTaskSinglePdfRunner webSocketTaskSinglePdfRunner = new WebSocketTaskSinglePdfRunner(1, 200);
        executorSinglePdf.scheduleAtFixedRate(webSocketTaskSinglePdfRunner, 0, 30, TimeUnit.SECONDS);
        logger.info("单个订单pdf拉取程序已启动。。。");

        //拉取波次pdf列表线程
        ScheduledThreadPoolExecutor executorWavePdf = new ScheduledThreadPoolExecutor(1,
                new NamedThreadFactory("print-wave-pdf-watch", false));
        // One processor instance is created here and reused on every 30-second tick, so any fields
        // it holds persist between runs.
        executorWavePdf.scheduleAtFixedRate(new WebSocketTaskWaveSinglePdfProcessor(), 0, 30, TimeUnit.SECONDS);
        logger.info("波次pdf拉取程序已启动。。。");

        //清理过期缓存文件线程
        ScheduledThreadPoolExecutor executorClearCache = new ScheduledThreadPoolExecutor(1,
                new NamedThreadFactory("print-clear-cache-watch", false));
        // Runs once at start and then hourly.
        executorClearCache.scheduleAtFixedRate(new ClearCacheRunner(1, 200), 0, 1, TimeUnit.HOURS);
        logger.info("过期缓存清理程序已启动。。。");

        //标记订单已打印处理线程
        ScheduledThreadPoolExecutor executorMarkOrder = new ScheduledThreadPoolExecutor(1,
                new NamedThreadFactory("print-mark-order-watch", false));
        WebSocketOrderMarkedRunner webSocketOrderMarkedRunner = new WebSocketOrderMarkedRunner(1, 200);
        // Started immediately and then refreshed every 30 seconds, like the cache and print
        // runners.
        webSocketOrderMarkedRunner.run();
        executorMarkOrder.scheduleAtFixedRate(webSocketOrderMarkedRunner, 30, 30, TimeUnit.SECONDS);
        logger.info("标记订单已打印程序已启动。。。");

        // Configure the server.
        EventLoopGroup bossGroup = null;
        EventLoopGroup workerGroup = null;
        try {
            // In Netty the boss group accepts connections and the worker group handles I/O on the
            // accepted channels.
            bossGroup = new NioEventLoopGroup();//boss线程组
            workerGroup = new NioEventLoopGroup();//worker线程组
            logger.info("准备启动websocket服务。。。");
            ServerBootstrap b = new ServerBootstrap();
            // Each accepted channel gets its pipeline from WebSocketServerInitializer; SO_BACKLOG
            // caps pending unaccepted connections at 128, and TCP keep-alive is enabled per
            // connection.
            b.group(bossGroup, workerGroup)
                    .channel(NioServerSocketChannel.class)
                    .childHandler(new WebSocketServerInitializer(txtLogging))
                    .option(ChannelOption.SO_BACKLOG, 128)
                    .childOption(ChannelOption.SO_KEEPALIVE, true);

            logger.info("WebSocketServer {} 已开启", port);

            // Bind and start to accept incoming connections.
            ChannelFuture f = b.bind(port).sync();
            UiLogUtils.append(txtLogging, "print", "print.started", NetUtils.getIpv4HostIP());

            String version = PropertiesUtils.readPropertiesFromClassPath("config.properties").getProperty("print.v");
            UiLogUtils.append(txtLogging, "print", "print.version", version);

            // Wait until the server socket is closed.
            f.channel().closeFuture().sync();
        } catch (Exception e) {
            // Failures are logged here and not passed to the caller, so run returns normally after
            // a bind error.
            logger.error("启动websocket服务出错：", e);
        } finally {
            // The null checks cover a failure while creating the first group, before either
            // variable is assigned.
            if (workerGroup != null) {
                workerGroup.shutdownGracefully();
            }
            if (bossGroup != null) {
                bossGroup.shutdownGracefully();
            }
            // JavaFX controls must be changed on the FX application thread, hence runLater.
            // Because this sits in finally, the red-on-black style and the "print.startFailed"
            // message appear on every exit from the server loop.
            Platform.runLater(() -> txtLogging.setStyle("-fx-control-inner-background:#000000; -fx-font-family: Consolas; -fx-highlight-fill: #00ff00; -fx-highlight-text-fill: #000000; -fx-text-fill: #ff0000;"));
            UiLogUtils.append(txtLogging, "print", "print.startFailed");
            logger.info("WebSocketServer 关闭了");
        }
    }
}
