package com.wellano.plugin.print.view;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.wellano.plugin.common.util.NetUtils;
import com.wellano.plugin.common.view.BaseController;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

/**
 * 描述：设备绑定窗口，显示本机打印服务地址的二维码，供手持终端扫码绑定本工位。
 */
public class BarCodeController extends BaseController implements Initializable {

    private static final int SIZE = 240;

    private Stage stage;

    @FXML
    private ImageView barCodeImage;

    @FXML
    private Label addressLabel;

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        String address = "ws://" + NetUtils.getIpv4HostIP() + ":8936";
        addressLabel.setText(address);
        try {
            // ZXing adds a quiet-zone margin and can return a matrix larger than 240 if the
            // content needs it, so the image takes the matrix's own size.
            BitMatrix matrix = new QRCodeWriter().encode(address, BarcodeFormat.QR_CODE, SIZE, SIZE);
            WritableImage image = new WritableImage(matrix.getWidth(), matrix.getHeight());
            PixelWriter writer = image.getPixelWriter();
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    writer.setColor(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            barCodeImage.setImage(image);
        } catch (WriterException e) {
            logger.error("生成设备绑定二维码失败: {}", address, e);
        }
    }
}
