package app.config2;

import java.util.Random;

/**
 * 随机ID生成器
 *
 * 该类用于生成带有短横线分隔的随机字符串ID。
 */
public class RandomIdGenerator {

    public static final Random random = new Random();

    /**
     * 生成一个随机的 16 位字符串，包含数字和小写字母，且下标为 8 和 13 的字符为 '-'
     *
     * @return 生成的随机字符串
     */
    public static String generateId() {
        // Sixteen characters, with '-' at indices 8 and 13, leaving 14 random ones.
        char[] chars = new char[16];

        // 填充字符数组
        for (int i = 0; i < chars.length; i++) {
            if (i == 8 || i == 13) {
                chars[i] = '-';  // 下标 8 和 13 为 '-'
            } else {
                // 随机选择字符
                int choice = random.nextInt(2);  // 0 表示数字，1 表示字母
                if (choice == 0) {
                    // Math.random() * 10 is in [0, 10) and the cast truncates, giving '0'..'9'.
                    // Likewise * 26 gives 'a'..'z'.
                    chars[i] = (char) ('0' + Math.random() * 10);  // 随机数字
                } else if (choice == 1) {
                    chars[i] = (char) ('a' + Math.random() * 26);  // 随机小写字母
                }
            }
        }

        // 转换字符数组为字符串并返回
        return new String(chars);
    }
}
