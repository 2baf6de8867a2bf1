/*
 * Holds a 2D affine transform and keeps a state code saying which terms are non-trivial, so each
 * operation and inverseTransform can take a shorter path. translate and scale update the
 * coefficients and the state code case by case, while rotate recomputes it through updateState.
 * Every state switch expects a code from 0 to 7 and calls invalidState, which throws, otherwise.
 * The state is decided by exact comparisons with 0 and 1, so rounding can leave a transform in a
 * more general state than its geometry needs.
 */
package engine6.extend;

/**
 * Affine transform mapping (x, y) to (scaleX*x + shearX*y + translateX, shearY*x + scaleY*y +
 * translateY). stateType is a bit set: 1 translation, 2 scale, 4 shear. stateFlags is 0 for
 * identity, 1 for translation only and -1 otherwise.
 */
public class Transform2D {
    public double scaleX;

    public double shearY;

    public double shearX;

    public double scaleY;

    public double translateX;

    public double translateY;

    public int stateType;

    public int stateFlags;

    /**
     * 2차원 2차수 매트릭스를 생성하고 입력
     */
    public Transform2D() {
        scaleY = scaleX = 1.0;
    }

    public void copyFrom(Transform2D m) {
        scaleX = m.scaleX;
        shearY = m.shearY;
        shearX = m.shearX;
        scaleY = m.scaleY;
        translateX = m.translateX;
        translateY = m.translateY;
        stateType = m.stateType;
        stateFlags = m.stateFlags;
    }

    /**
     * Always throws, which is why the switch defaults that call it can fall through into later
     * cases without running them.
     */
    public final void invalidState() {
        throw new InternalError("Missing case in transform state switch");
    }

    /**
     * Derives stateType from exact comparisons. Type 4 or 5 needs both scale terms exactly 0; a
     * shear with any non-zero scale term counts as 6 or 7.
     */
    public final void updateState() {
        if (shearX == 0.0 && shearY == 0.0) {
            if (scaleX == 1.0 && scaleY == 1.0) {
                if (translateX == 0.0 && translateY == 0.0) {
                    // 일체형
                    stateType = 0;
                    stateFlags = 0;
                } else {
                    // 이동
                    stateType = 1;
                    stateFlags = 1;
                }
            } else {
                if (translateX == 0.0 && translateY == 0.0) {
                    // 스케일
                    stateType = 2;
                    stateFlags = -1;
                } else {
                    // 스케일 + 이동
                    stateType = 3;
                    stateFlags = -1;
                }
            }
        } else {
            if (scaleX == 0.0 && scaleY == 0.0) {
                if (translateX == 0.0 && translateY == 0.0) {
                    // 전단
                    stateType = 4;
                    stateFlags = -1;
                } else {
                    // 전단 + 이동
                    stateType = 5;
                    stateFlags = -1;
                }
            } else {
                if (translateX == 0.0 && translateY == 0.0) {
                    // 회전 + 스케일
                    stateType = 6;
                    stateFlags = -1;
                } else {
                    // 일반적인 변형
                    stateType = 7;
                    stateFlags = -1;
                }
            }
        }
    }

    /**
     * 평행이동
     */
    public void translate(double mx, double my) {
        // Applies the offset in the transform's own coordinates: the new translation is the old
        // one plus the linear part times (mx, my). E.g. after scale(2, 3) from identity,
        // translate(5, 1) sets translation (10, 3) and moves to type 3.
        switch (stateType) {
            case 0:
                translateX = mx;
                translateY = my;
                if (mx != 0.0 || my != 0.0) {
                    stateType = 1;
                    stateFlags = 1;
                }
            return;

            case 1:
                translateX += mx;
                translateY += my;
                // Cancelling the translation exactly drops back to the identity state.
                if (translateX == 0.0 && translateY == 0.0) {
                    stateType = 0;
                    stateFlags = 0;
                }
            return;

            case 2:
                translateX = mx * scaleX;
                translateY = my * scaleY;
                if (translateX != 0.0 || translateY != 0.0) {
                    stateType = 3;
                    stateFlags |= 1;
                }
            return;

            case 3:
                translateX += mx * scaleX;

                translateY += my * scaleY;

                if (translateX == 0.0 && translateY == 0.0) {
                    stateType = 2;
                    if (stateFlags != -1) {
                        stateFlags -= 1;
                    }
                }
            return;

            case 4:
                // With both scale terms 0, x picks up shearX times y and y picks up shearY times
                // x.
                translateX = my * shearX;
                translateY = mx * shearY;
                if (translateX != 0.0 || translateY != 0.0) {
                    stateType = 5;
                    stateFlags |= 1;
                }
            return;

            case 5:
                translateX += my * shearX;
                translateY += mx * shearY;
                if (translateX == 0.0 && translateY == 0.0) {
                    stateType = 4;
                    if (stateFlags != -1) {
                        stateFlags -= 1;
                    }
                }
            return;

            case 6:
                translateX = mx * scaleX + my * shearX;

                translateY = mx * shearY + my * scaleY;

                if (translateX != 0.0 || translateY != 0.0) {
                    stateType = 7;
                    stateFlags |= 1;
                }
            return;

            case 7:
                translateX += mx * scaleX + my * shearX;

                translateY += mx * shearY + my * scaleY;

                if (translateX == 0.0 && translateY == 0.0) {
                    stateType = 6;
                    if (stateFlags != -1) {
                        stateFlags -= 1;
                    }
                }
            return;

            default:
                invalidState();
        }
    }

    /**
     * 회전
     */
    public void rotate(double theta) {
        double cos = Math.cos(theta);
        // A rotation whose cosine is exactly 1 leaves the matrix unchanged.
        if (cos == 1.0) {
            return;
        }

        double sin = Math.sin(theta);

        // Post-multiplies the linear part by the rotation matrix and leaves translation alone.
        // Rounding matters: rotate(Math.PI / 2) from identity leaves scaleX and scaleY near 6e-17
        // rather than 0, so updateState gives type 6, not 4.
        double tmp;
        tmp = scaleX;
        scaleX = tmp * cos + shearX * sin;
        shearX = tmp * -sin + shearX * cos;

        tmp = shearY;
        shearY = tmp * cos + scaleY * sin;
        scaleY = tmp * -sin + scaleY * cos;

        updateState();
    }

    /**
     * 확대축소
     */
    public void scale(double mx, double my) {
        // Scales along the transform's own axes: the x column (scaleX, shearY) is multiplied by mx
        // and the y column (shearX, scaleY) by my.
        switch (stateType) {
            case 0:
            case 1:
                // These states have no prior scale or shear, so the factors are stored directly
                // and the translation bit is kept.
                scaleX = mx;
                scaleY = my;
                if (mx != 1.0 || my != 1.0) {
                    stateType |= 2;
                    stateFlags = -1;
                }
            return;

            case 2:
            case 3: // FALLTHROUGH
                scaleX *= mx;
                scaleY *= my;
                // Returning exactly to 1 drops the scale bit while keeping translation if present.
                if (scaleX == 1.0 && scaleY == 1.0) {
                    stateType &= 1;
                    stateFlags = 0;
                    if (stateType != 0) {
                        stateFlags = 1;
                    }
                } else {
                    stateFlags = -1;
                }
            return;

            case 4:
            case 5: // FALLTHROUGH
            // Scale terms are 0 here, so only the shears change below.
            break;

            default:
                invalidState();
            case 6: // FALLTHROUGH
            case 7: // FALLTHROUGH
                scaleX *= mx;
                scaleY *= my;
            break;
        }

        shearX *= my;
        shearY *= mx;

        // A zero factor can erase the shear, so the state is rebuilt from the remaining terms;
        // e.g. scale(0, 0) on type 4 leaves all four terms 0 and type 2.
        if (shearX == 0.0 && shearY == 0.0) {
            stateType &= 1;
            if (scaleX == 1.0 && scaleY == 1.0) {
                if (stateType != 0) {
                    stateFlags = 1;
                } else {
                    stateFlags = 0;
                }
            } else {
                stateType |= 2;
                stateFlags = -1;
            }
        }
    }

    /**
     * 좌표계 원래대로 리셋
     */
    public void reset() {
        scaleX = scaleY = 1.0;
        shearY = shearX = translateX = translateY = 0.0;
        stateType = 0;
        stateFlags = 0;
    }

    /**
     * inverse transform
     */
    public Point2 inverseTransform(Point2 src, Point2 dst) {
        // src is read into locals before dst is written, so src and dst may be the same point; dst
        // is returned.
        double x = src.x;
        double y = src.y;
        switch (stateType) {
            default:
                invalidState();
            case 7: // FALLTHROUGH
                // Translation is removed first, then the linear part is inverted.
                x -= translateX;
                y -= translateY;
            case 6: // FALLTHROUGH
                double det = scaleX * scaleY - shearX * shearY;
                // A determinant no larger in magnitude than the smallest positive double is
                // treated as singular.
                if (Math.abs(det) <= Double.MIN_VALUE) {
                    throw new RuntimeException("Determinant is " + det);
                }

                dst.set((scaleY * x - shearX * y) / det, (y * scaleX - x * shearY) / det);

                return dst;

            case 5:
                x -= translateX;
                y -= translateY;
            case 4: // FALLTHROUGH
                if (shearX == 0.0 || shearY == 0.0) {
                    throw new RuntimeException("Determinant is 0");
                }
                // With zero scales the map swaps axes (x' = shearX*y, y' = shearY*x), so each
                // output divides the other input.
                dst.set(y / shearY, x / shearX);
            return dst;

            case 3:
                x -= translateX;
                y -= translateY;
            case 2: // FALLTHROUGH
                if (scaleX == 0.0 || scaleY == 0.0) {
                    throw new RuntimeException("Determinant is 0");
                }
                // E.g. scale (2, 4) with translation (10, 0) maps (30, 8) back to (10, 2).
                dst.set(x / scaleX, y / scaleY);
            return dst;

            case 1:
                dst.set(x - translateX, y - translateY);
            return dst;

            case 0:
                dst.set(x, y);
            return dst;
        }
    }
}
