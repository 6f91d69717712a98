/*
 * Does fixed-point arithmetic on longs scaled by PRECISION, so 32500 stands for 3.25. Add and
 * subtract work on scaled values directly, multiply brings the doubly scaled product back through
 * round, and divide prescales the dividend before a truncating division.
 */
package unnamed;

//定点数(fixed-point number)是计算机里一种浮点数的表示方式
public class FixedPoint {

	// 保留四位
	static final int PRECISION = 10000;

	static long pack(int whole, int frac) {
		return (whole * PRECISION) + frac;
	}

	static long add(long a, long b) {
		return a + b;
	}

	static long subtract(long a, long b) {
		return a - b;
	}

	static long multiply(long a, long b) {
		return round(a * b);
	}

	static long divide(long a, long b) {
		return (a * PRECISION) / b;
	}

	public static long round(long value) {
		final long whole = (value / PRECISION);//求整数值
		long frac = Math.abs(value % PRECISION);// 设置4 位的小数部分，原先的有用部分
		
		if (frac <= 4444L) {
			return whole;// 逐位四舍五入后也达不到 5000
		}

		// 从最低位起逐位四舍五入
		int half = 5;
		// Rounding carries digit by digit from the lowest: 4445 becomes 4450, then 4500, then
		// 5000, which moves the whole part by one.
		for (int multiplier = 10; multiplier < PRECISION && frac > 0L; multiplier *= 10, half *= 10) {

			if (frac % multiplier >= half) {
				frac += multiplier;
			}

			frac -= frac % multiplier;
		}

		if (frac >= PRECISION / 2) {
			return whole < 0L ? whole - 1L : whole + 1L;
		} else {
			return whole;
		}
	}
}
