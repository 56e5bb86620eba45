/*
 * Holds two kinds of constants and no methods or state. The first is scalar ints from 0 to 64,
 * many of which share a value. The second is int arrays of much larger values, each listed in
 * ascending order, with some values repeated across several arrays. The scalars are compile-time
 * constants, so Java copies their values into every class that reads them. Changing one therefore
 * takes effect in those classes only after they are recompiled.
 */
package resourceids;

public final class ResourceAttrIds {
  /**
   * Values repeat freely: A, A2, K0 and F3 all hold 5. Code has to refer to these constants by
   * name, because a value read back cannot tell which constant it came from.
   */
  public static final int A = 5;
  public static final int A0 = 37;
  public static final int A2 = 5;
  public static final int A3 = 0;
  public static final int A4 = 9;
  public static final int A5 = 63;
  public static final int B = 6;
  public static final int B0 = 39;
  public static final int B1 = 0;
  public static final int B2 = 6;
  public static final int B3 = 1;
  public static final int B4 = 10;
  public static final int B5 = 64;
  public static final int C = 7;
  public static final int C0 = 40;
  public static final int C2 = 10;
  public static final int C3 = 2;
  public static final int C4 = 11;
  public static final int D = 8;
  public static final int D0 = 41;
  public static final int D1 = 0;
  public static final int D2 = 11;
  public static final int D3 = 3;
  public static final int D4 = 12;
  public static final int D5 = 0;
  public static final int E = 9;
  public static final int E1 = 1;
  public static final int E3 = 4;
  /**
   * Names ending in 4 and starting with a capital rise by one in letter order, from A4 = 9 through
   * L4 = 20 and on up to Z4 = 34. That run shows how to place a new member of the group.
   */
  public static final int E4 = 13;
  public static final int E5 = 1;
  public static final int F = 10;
  public static final int F0 = 0;
  public static final int F1 = 2;
  public static final int F2 = 0;
  public static final int F3 = 5;
  public static final int F4 = 14;
  public static final int F5 = 2;
  public static final int G = 11;
  public static final int G0 = 1;
  public static final int G1 = 3;
  public static final int G2 = 1;
  public static final int G3 = 6;
  public static final int G4 = 15;
  public static final int H = 12;
  public static final int H0 = 2;
  public static final int H1 = 4;
  public static final int H3 = 7;
  public static final int H4 = 16;
  public static final int I = 13;
  public static final int I0 = 3;
  public static final int I1 = 5;
  public static final int I2 = 0;
  public static final int I3 = 8;
  public static final int I4 = 17;
  public static final int J = 14;
  public static final int J0 = 4;
  public static final int J1 = 6;
  public static final int J2 = 1;
  public static final int J3 = 9;
  public static final int J4 = 18;
  public static final int K = 15;
  public static final int K0 = 5;
  public static final int K1 = 7;
  public static final int K3 = 10;
  public static final int K4 = 19;
  public static final int L = 16;
  public static final int L0 = 6;
  public static final int L1 = 8;
  public static final int L2 = 0;
  public static final int L3 = 11;
  public static final int L4 = 20;
  public static final int M1 = 9;
  public static final int M2 = 1;
  public static final int M3 = 12;
  public static final int M4 = 21;
  public static final int N = 3;
  public static final int N0 = 0;
  public static final int N1 = 10;
  public static final int N3 = 13;
  public static final int N4 = 22;
  public static final int O0 = 1;
  public static final int O1 = 11;
  public static final int O2 = 0;
  public static final int O3 = 14;
  public static final int O4 = 23;
  public static final int P = 0;
  public static final int P1 = 12;
  public static final int P2 = 1;
  public static final int P3 = 15;
  public static final int P4 = 24;
  public static final int Q = 1;
  public static final int Q0 = 0;
  public static final int Q1 = 13;
  public static final int Q2 = 2;
  public static final int Q3 = 16;
  public static final int Q4 = 25;
  public static final int R = 2;
  public static final int R0 = 1;
  public static final int R1 = 14;
  public static final int R3 = 17;
  public static final int R4 = 26;
  public static final int S = 3;
  public static final int S0 = 2;
  public static final int S1 = 15;
  public static final int S2 = 0;
  public static final int S3 = 18;
  public static final int S4 = 27;
  public static final int T = 4;
  public static final int T1 = 16;
  public static final int T2 = 1;
  public static final int T3 = 19;
  public static final int T4 = 28;
  /**
   * U and g both hold 5, and V and h both hold 6. A matching value between a capital and a
   * lower-case name does not make the two constants the same.
   */
  public static final int U = 5;
  public static final int U0 = 0;
  public static final int U1 = 19;
  public static final int U2 = 2;
  public static final int U3 = 20;
  public static final int U4 = 29;
  public static final int V = 6;
  public static final int V0 = 1;
  public static final int V1 = 20;
  public static final int V3 = 21;
  public static final int V4 = 30;
  public static final int W = 7;
  public static final int W2 = 0;
  public static final int W3 = 22;
  public static final int W4 = 31;
  public static final int X = 8;
  public static final int X0 = 0;
  public static final int X1 = 0;
  public static final int X2 = 1;
  public static final int X3 = 23;
  public static final int X4 = 32;
  public static final int Y = 9;
  public static final int Y0 = 1;
  public static final int Y1 = 1;
  public static final int Y2 = 2;
  public static final int Y3 = 24;
  public static final int Y4 = 33;
  public static final int Z = 10;
  public static final int Z0 = 2;
  public static final int Z1 = 2;
  public static final int Z3 = 25;
  public static final int Z4 = 34;
  public static final int a0 = 11;
  public static final int a1 = 3;
  public static final int a3 = 0;
  public static final int a5 = 35;
  public static final int b = 0;
  public static final int b0 = 12;
  public static final int b1 = 4;
  public static final int b2 = 1;
  public static final int b4 = 0;
  public static final int b5 = 36;
  public static final int c = 1;
  public static final int c0 = 13;
  public static final int c1 = 5;
  public static final int c2 = 2;
  public static final int c3 = 0;
  public static final int c4 = 1;
  public static final int c5 = 37;
  public static final int d = 2;
  public static final int d0 = 14;
  public static final int d1 = 6;
  public static final int d2 = 3;
  public static final int d4 = 2;
  public static final int d5 = 38;
  public static final int e = 3;
  public static final int e0 = 15;
  public static final int e1 = 7;
  public static final int e2 = 4;
  public static final int e3 = 0;
  public static final int e4 = 3;
  public static final int e5 = 39;
  public static final int f = 4;
  public static final int f0 = 16;
  public static final int f1 = 28;
  public static final int f2 = 6;
  public static final int f3 = 1;
  public static final int f4 = 4;
  public static final int f5 = 40;
  public static final int g = 5;
  public static final int g0 = 17;
  public static final int g1 = 29;
  public static final int g2 = 7;
  public static final int g3 = 2;
  public static final int g4 = 5;
  public static final int g5 = 41;
  public static final int h = 6;
  public static final int h0 = 18;
  public static final int h1 = 30;
  public static final int h2 = 8;
  public static final int h3 = 3;
  public static final int h4 = 6;
  public static final int h5 = 42;
  public static final int i = 7;
  public static final int i0 = 19;
  public static final int i1 = 31;
  public static final int i2 = 9;
  public static final int i3 = 4;
  public static final int i4 = 7;
  public static final int i5 = 43;
  public static final int j0 = 20;
  public static final int j1 = 32;
  public static final int j3 = 5;
  public static final int j4 = 8;
  public static final int j5 = 44;
  public static final int k = 0;
  public static final int k0 = 21;
  public static final int k1 = 35;
  public static final int k2 = 0;
  public static final int k3 = 6;
  public static final int k4 = 9;
  public static final int k5 = 45;
  public static final int l = 1;
  public static final int l0 = 22;
  public static final int l1 = 36;
  public static final int l2 = 1;
  public static final int l3 = 7;
  public static final int l4 = 10;
  public static final int l5 = 46;
  public static final int m0 = 23;
  public static final int m2 = 2;
  public static final int m3 = 8;
  public static final int m4 = 12;
  public static final int m5 = 47;
  public static final int n = 0;
  public static final int n0 = 24;
  public static final int n1 = 0;
  public static final int n2 = 3;
  public static final int n3 = 9;
  public static final int n4 = 14;
  public static final int n5 = 48;
  public static final int o = 1;
  public static final int o0 = 25;
  public static final int o2 = 4;
  public static final int o5 = 49;
  public static final int p = 2;
  public static final int p0 = 26;
  public static final int p1 = 0;
  public static final int p2 = 5;
  public static final int p3 = 0;
  public static final int p4 = 0;
  public static final int p5 = 50;
  public static final int q = 3;
  public static final int q0 = 27;
  public static final int q1 = 1;
  public static final int q2 = 6;
  public static final int q3 = 1;
  public static final int q5 = 51;
  public static final int r = 4;
  public static final int r0 = 28;
  public static final int r2 = 7;
  public static final int r3 = 2;
  public static final int r4 = 0;
  public static final int r5 = 52;
  public static final int s = 5;
  public static final int s0 = 29;
  public static final int s1 = 0;
  public static final int s2 = 8;
  public static final int s3 = 3;
  public static final int s4 = 1;
  public static final int s5 = 53;
  public static final int t = 6;
  public static final int t0 = 30;
  public static final int t1 = 1;
  public static final int t2 = 9;
  public static final int t3 = 4;
  public static final int t4 = 2;
  public static final int t5 = 54;
  public static final int u0 = 31;
  public static final int u1 = 2;
  public static final int u3 = 5;
  public static final int u4 = 3;
  public static final int u5 = 57;
  public static final int v = 0;
  public static final int v0 = 32;
  public static final int v2 = 0;
  public static final int v3 = 6;
  public static final int v4 = 4;
  public static final int v5 = 58;
  public static final int w = 1;
  public static final int w0 = 33;
  public static final int w1 = 0;
  public static final int w2 = 1;
  public static final int w3 = 7;
  public static final int w4 = 5;
  public static final int w5 = 59;
  public static final int x = 2;
  public static final int x0 = 34;
  public static final int x1 = 1;
  public static final int x2 = 2;
  public static final int x4 = 6;
  public static final int x5 = 60;
  public static final int y = 3;
  public static final int y0 = 35;
  public static final int y1 = 2;
  public static final int y2 = 3;
  public static final int y3 = 0;
  public static final int y4 = 7;
  public static final int y5 = 61;
  public static final int z = 4;
  public static final int z0 = 36;
  public static final int z1 = 3;
  public static final int z2 = 4;
  public static final int z4 = 8;
  public static final int z5 = 62;
  /**
   * Eight entries. The three smaller values come first and the larger ones follow, so the order
   * stays ascending.
   */
  public static final int[] a = new int[] {
      16842964, 16843919, 16844096, 2130968923, 2130968950, 2130969186, 2130969187, 2130969493,
      };
  public static final int[] j = new int[] {
      2130969183, 2130969184,
      };
  public static final int[] m = new int[] {
      2130968645, 2130968656, 2130968658, 2130969057, 2130969240, 2130969338, 2130969652,
      };
  /**
   * Eighteen entries. They end with the pair 2130969444 and 2130969447, the same two values held
   * alone in K2.
   */
  public static final int[] u = new int[] {
      16843039, 16843840, 2130968654, 2130968666, 2130968667, 2130968668, 2130968669, 2130968670,
      2130968672, 2130968673, 2130968674, 2130969036, 2130969351, 2130969353, 2130969354, 2130969357,
      2130969444, 2130969447,
      };
  /**
   * Thirteen entries in ascending order. The two smaller values lead the list.
   */
  public static final int[] M = new int[] {
      16843071, 16843072, 2130968708, 2130968709, 2130968710, 2130968712, 2130968713, 2130968714,
      2130968809, 2130968810, 2130968812, 2130968813, 2130968815,
      };
  /**
   * Forty-two entries, the second longest list after q4. Its first entry, 16842804, also opens R2
   * and C5. Its tail ends with 2130969424, 2130969444 and 2130969447, a run that W0, C1 and u2
   * also end with.
   */
  public static final int[] O = new int[] {
      16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968721, 2130968722,
      2130968725, 2130968726, 2130968728, 2130968729, 2130968730, 2130968732, 2130968733, 2130968734,
      2130968735, 2130968736, 2130968737, 2130968738, 2130968743, 2130968744, 2130968745, 2130968747,
      2130968757, 2130968758, 2130968759, 2130968760, 2130968761, 2130968762, 2130968763, 2130968937,
      2130969048, 2130969060, 2130969065, 2130969424, 2130969444, 2130969447, 2130969455, 2130969577,
      2130969582,
      };
  /**
   * Seven entries. 2130969442 and 2130969464 also appear in W1, while 2130969462 appears only
   * here.
   */
  public static final int[] E0 = new int[] {
      2130968720, 2130968739, 2130968740, 2130968741, 2130969442, 2130969462, 2130969464,
      };
  public static final int[] M0 = new int[] {
      2130968753, 2130968756,
      };
  public static final int[] P0 = new int[] {
      2130968754, 2130969232, 2130969443,
      };
  public static final int[] T0 = new int[] {
      2130968664, 2130968665,
      };
  /**
   * Thirty-seven entries. The long block from 2130968967 to 2130968988 runs in steps of one, so a
   * missing or extra value there breaks that run.
   */
  public static final int[] W0 = new int[] {
      16842766, 2130968654, 2130968655, 2130968675, 2130968923, 2130968937, 2130968967, 2130968968,
      2130968969, 2130968970, 2130968971, 2130968972, 2130968973, 2130968974, 2130968975, 2130968976,
      2130968977, 2130968978, 2130968979, 2130968980, 2130968981, 2130968982, 2130968983, 2130968984,
      2130968985, 2130968986, 2130968987, 2130968988, 2130969048, 2130969058, 2130969243, 2130969402,
      2130969424, 2130969444, 2130969447, 2130969455, 2130969647,
      };
  /**
   * Its single value matches the first entry of T0.
   */
  public static final int[] m1 = new int[] {
      2130968664,
      };
  public static final int[] o1 = new int[] {
      2130969103, 2130969190,
      };
  public static final int[] r1 = new int[] {
      16843017, 16843264, 2130969032,
      };
  public static final int[] v1 = new int[] {
      2130968647, 2130968648, 2130968649, 2130968650,
      };
  public static final int[] A1 = new int[] {
      16843296,
      };
  /**
   * Twenty-one entries. The four values 16843191 to 16843194 also open j2, and it ends with the
   * same pair as K2.
   */
  public static final int[] C1 = new int[] {
      16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968654, 2130968655, 2130968827,
      2130968923, 2130969059, 2130969061, 2130969062, 2130969063, 2130969066, 2130969067, 2130969424,
      2130969444, 2130969447, 2130969495, 2130969496,
      };
  /**
   * Three entries, the last two shared with E0.
   */
  public static final int[] W1 = new int[] {
      2130968719, 2130969442, 2130969464,
      };
  public static final int[] a2 = new int[] {
      16843277, 2130968869, 2130968870, 2130968871, 2130968872, 2130969336, 2130969409, 2130969689,
      2130969690, 2130969691,
      };
  /**
   * Ten entries, the first four the same as those in C1.
   */
  public static final int[] j2 = new int[] {
      16843191, 16843192, 16843193, 16843194, 2130969087, 2130969096, 2130969097, 2130969104,
      2130969105, 2130969109,
      };
  /**
   * Twelve entries. Besides the K2 pair, it ends with 2130969495 and 2130969496, which also close
   * C1.
   */
  public static final int[] u2 = new int[] {
      16843237, 2130968711, 2130968721, 2130968723, 2130968724, 2130968725, 2130969424, 2130969444,
      2130969447, 2130969489, 2130969495, 2130969496,
      };
  /**
   * E2 and H2 hold the same two values in the same order. Changing one does not change the other,
   * because each is its own array.
   */
  public static final int[] E2 = new int[] {
      2130968705, 2130969648,
      };
  public static final int[] H2 = new int[] {
      2130968705, 2130969648,
      };
  public static final int[] K2 = new int[] {
      2130969444, 2130969447,
      };
  /**
   * N2 and R2 differ only in their first entry and share 16844159 and 2130969189.
   */
  public static final int[] N2 = new int[] {
      16843958, 16844159, 2130969189,
      };
  public static final int[] R2 = new int[] {
      16842804, 16844159, 2130969189,
      };
  public static final int[] V2 = new int[] {
      2130969329, 2130969500, 2130969604,
      };
  /**
   * Its single value also appears as the middle entry of P0.
   */
  public static final int[] Z2 = new int[] {
      2130969232,
      };
  public static final int[] b3 = new int[] {
      2130968671,
      };
  /**
   * Ten entries that rise by one except for the step from 2130968826 to 2130968828.
   */
  public static final int[] d3 = new int[] {
      2130968822, 2130968823, 2130968824, 2130968825, 2130968826, 2130968828, 2130968829, 2130968830,
      2130968831, 2130968832,
      };
  public static final int[] o3 = new int[] {
      16843039, 2130968611, 2130968628, 2130968651, 2130968654, 2130968655, 2130968923, 2130969238,
      };
  /**
   * Its single value is the second entry of E2 and H2.
   */
  public static final int[] x3 = new int[] {
      2130969648,
      };
  /**
   * Twenty-six entries, rising almost entirely in steps of one from 2130969519 to 2130969545.
   */
  public static final int[] z3 = new int[] {
      2130969519, 2130969520, 2130969521, 2130969522, 2130969523, 2130969524, 2130969525, 2130969526,
      2130969527, 2130969528, 2130969529, 2130969530, 2130969531, 2130969532, 2130969533, 2130969534,
      2130969535, 2130969536, 2130969537, 2130969538, 2130969539, 2130969540, 2130969541, 2130969543,
      2130969544, 2130969545,
      };
  /**
   * Sixteen entries. The twelve smaller values come before the four larger ones.
   */
  public static final int[] a4 = new int[] {
      16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107,
      16843108, 16843692, 16844165, 2130969020, 2130969029, 2130969551, 2130969580,
      };
  public static final int[] o4 = new int[] {
      2130969578,
      };
  /**
   * Sixty-five entries, the most of any array here. The highest scalar value, 64, is one less than
   * that count.
   */
  public static final int[] q4 = new int[] {
      16842766, 16842906, 16843039, 16843071, 16843088, 2130968681, 2130968682, 2130968683, 2130968684,
      2130968685, 2130968686, 2130968687, 2130968688, 2130968689, 2130968690, 2130968691, 2130968833,
      2130968834, 2130968835, 2130968836, 2130968837, 2130968838, 2130968929, 2130968930, 2130968931,
      2130968932, 2130968933, 2130968934, 2130968941, 2130968942, 2130968943, 2130968944, 2130968945,
      2130968946, 2130968947, 2130968951, 2130969043, 2130969044, 2130969045, 2130969046, 2130969051,
      2130969052, 2130969053, 2130969054, 2130969361, 2130969362, 2130969363, 2130969364, 2130969365,
      2130969375, 2130969376, 2130969377, 2130969398, 2130969399, 2130969400, 2130969444, 2130969447,
      2130969481, 2130969482, 2130969483, 2130969484, 2130969485, 2130969504, 2130969505, 2130969506,
      };
  /**
   * Three entries. Its first value also opens O and R2.
   */
  public static final int[] C5 = new int[] {
      16842804, 2130968935, 2130968936,
      };
}
