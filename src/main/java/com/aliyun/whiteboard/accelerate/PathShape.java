package com.aliyun.whiteboard.accelerate;

/**
 * Holds one drawn stroke, with its bounds in page units.
 */
public class PathShape {

    private String id;
    private String type;
    private float x;
    private float y;
    private float width;
    private float height;
    private String fill;
    private String d;
    private String stroke;
    private int strokeWidth;


    public PathShape(String id, float x, float y, float width, float height, String type, String fill, String d,
                     String stroke, int strokeWidth) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.type = type;
        this.fill = fill;
        this.d = d;
        this.stroke = stroke;
        this.strokeWidth = strokeWidth;
    }

    public String toAddShapCommand() {
        StringBuffer addCommand = new StringBuffer();
        // Builds a JavaScript call whose second argument is a JSON string with escaped quotes. id,
        // d and stroke are inserted as they are, so they must not contain quotes or backslashes;
        // type is always "path" and fill is always "none".
        addCommand.append("aliyunBoard.invokeAPI(\"addNativeShape\", \"")
                .append("{")
                .append("\\\"id\\\":").append("\\\"").append(id).append("\\\"").append(",")
                .append("\\\"type\\\":").append("\\\"path\\\"").append(",")
                .append("\\\"fill\\\":").append("\\\"none\\\"").append(",")
                .append("\\\"x\\\":").append(x).append(",")
                .append("\\\"y\\\":").append(y).append(",")
                .append("\\\"width\\\":").append(width).append(",")
                .append("\\\"height\\\":").append(height).append(",")
                .append("\\\"d\\\":").append("\\\"").append(d).append("\\\"").append(",")
                .append("\\\"stroke\\\":").append("\\\"").append(stroke).append("\\\"").append(",")
                .append("\\\"strokeWidth\\\":").append(strokeWidth).append(",")
                .append("\\\"strokeLinecap\\\":").append("\\\"round\\\"").append(",")
                .append("\\\"strokeLinejoin\\\":").append("\\\"round\\\"").append(",")
                .append("\\\"name\\\":").append("\\\"light\\\"").append(",")
                .append("\\\"fontSize\\\":24")
                .append("}").append("\"").append(")");
        return addCommand.toString();
    }


}
