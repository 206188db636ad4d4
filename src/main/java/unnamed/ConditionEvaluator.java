/*
 * Evaluates a boolean condition string by operator-precedence parsing over two int stacks.
 * evaluate walks the text and pushes each operand that readToken scans and resolveToken turns into
 * an int. It shifts or reduces operators by looking up the pair (operator on top of the stack,
 * incoming character) in precedenceTable. Every value is an int, and any value above zero counts
 * as true. The stacks and scan position are instance fields, so each evaluation resets and reuses
 * them.
 */
package unnamed;

public final class ConditionEvaluator {

  public MainGame game;
  /**
   * Holds operators as char codes, with the '#' sentinel pushed first by evaluate.
   */
  private IntStack operators = new IntStack(20);
  private IntStack operands = new IntStack(20);

  /**
   * A character's position in this string is its row and column index in precedenceTable; '#'
   * stands for the end of the input.
   */
  private final String operatorChars = "><=&|!()#";

  /**
   * The row is the stacked operator and the column the incoming character. In evaluate, 60 pushes
   * the incoming operator, 62 pops and applies the stacked one, 61 drops a matched pair such as
   * '(' against ')', and 69 ends with false.
   */
  private final byte[][] precedenceTable = {
    {62, 62, 62, 62, 62, 60, 60, 62, 62},
    {62, 62, 62, 62, 62, 60, 60, 62, 62},
    {60, 60, 62, 60, 60, 60, 60, 62, 62},
    {60, 60, 62, 62, 62, 60, 60, 62, 62},
    {60, 60, 62, 62, 62, 60, 60, 62, 62},
    {62, 62, 62, 62, 62, 62, 60, 62, 62},
    {60, 60, 60, 60, 60, 60, 60, 61, 69},
    {62, 62, 62, 62, 62, 62, 69, 62, 62},
    {60, 60, 60, 60, 60, 60, 60, 69, 61}
  };

  private String expression;
  /**
   * pos is the next unread character and end the last valid index, so an empty string gives end =
   * -1.
   */
  private int pos;
  private int end;

  public ConditionEvaluator(MainGame game) {
    this.game = game;
  }

  public final boolean evaluate(String expr) {
    expression = expr;
    pos = 0;
    end = expr.length() - 1;
    operands.clear();
    operators.clear();
    // The sentinel '#' is char code 35. Reaching the end of input with only it on top means the
    // whole expression has been reduced.
    operators.push(35);
    while (true) {
      if (pos > end && operators.peek() == 35) {
        // The last remaining operand is the result, and only a value above zero gives true.
        if (operands.pop() > 0) {
          return true;
        }
        return false;
      }
      char ch;
      if (pos <= end) {
        ch = expression.charAt(pos);
      }
      else {
        // Past the end, a virtual '#' is fed in so every pending operator gets reduced before the
        // loop can return.
        ch = '#';
      }
      int opIndex;
      if ((opIndex = operatorChars.indexOf(ch)) < 0) {
        // Any character that is not an operator starts an operand, and readToken advances pos past
        // it.
        operands.push(readToken());
        continue;
      }
      // Example "3>2&1": '>' over '#' gives 60, so it is pushed. At '&' the stacked '>' gives 62,
      // reducing 3>2 to 1, and then '&' is pushed. At the end '#' reduces 1&1 to 1, and the loop
      // returns true.
      switch (precedenceTable[operatorChars.indexOf(operators.peek())][opIndex]) {
        case 60:
          operators.push(ch);
          pos++;
          continue;

        case 62:
          int op = operators.pop();
          int rhs = 0;
          // Negation takes a single operand, so rhs stays 0 and only lhs is popped.
          if (op != 33) {
            rhs = operands.pop();
          }
          int lhs = operands.pop();
          // Each operator leaves 1 or 0. '&' and '|' treat values above zero as true, so '|'
          // yields 0 only when both sides are zero or below.
          switch (op) {
            case 33:
              lhs = lhs > 0 ? 0 : 1;
              break;

            case 62:
              lhs = lhs > rhs ? 1 : 0;
              break;

            case 60:
              lhs = lhs < rhs ? 1 : 0;
              break;

            case 61:
              lhs = lhs == rhs ? 1 : 0;
              break;

            case 38:
              lhs = lhs > 0 && rhs > 0 ? 1 : 0;
              break;

            case 124:
              lhs = lhs <= 0 && rhs <= 0 ? 0 : 1;
              break;
          }
          operands.push(lhs);
          continue;

        case 61:
          // Drops the opening bracket and skips the closing one, which leaves the bracketed value
          // on the operand stack.
          operators.pop();
          pos++;
          continue;

        case 69:
          return false;
        default:
          continue;
      }
    }
  }

  private int readToken() {
    int i = pos;
    // Token characters are letters, digits, square brackets and commas, so "item[3,1]" is read as
    // one token. The scan stops at the first other character or at the end of the text.
    for (char ch = expression.charAt(pos); pos <= end && (ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z' || ch >= '0' && ch <= '9' || ch == '[' || ch == ']' || ch == ','); ) {
      if (++pos > end) {
        break;
      }
      ch = expression.charAt(pos);
    }

    // The token spans from its start up to, but not including, the advanced pos.
    return resolveToken(expression, i, pos);
  }

  private int resolveToken(String text, int from, int to) {
    // A token that starts with a digit is an integer literal.
    if (text.charAt(from) <= '9' && text.charAt(from) >= '0') {
      return Util.parseIntAt(text, from, to);
    }
    // Each keyword matches only at the token start, tried in this order. "event[n]" yields 1 when
    // ResourceCache reports event n taken, otherwise 0.
    if (text.indexOf("event[", from) == from) {
      from += 6;
      if (ResourceCache.isEventTaken(Util.parseIntAt(text, from, text.indexOf(']', from)))) {
        return 1;
      }
      else {
        return 0;
      }
    }
    else if (text.indexOf("item[", from) == from) {
      from += 5;
      int close = text.indexOf(']', from);
      // "item[a,b]" passes the number before the comma and the one after it to
      // ResourceCache.hasItem.
      int comma = text.indexOf(",", from);

      if (ResourceCache.hasItem(Util.parseIntAt(text, from, comma), Util.parseIntAt(text, comma + 1, close))) {
        return 1;
      }
      else {
        return 0;
      }
    }
    else if (text.indexOf("choice", from) == from) {
      return game.tickCounter;
    }
    else if (text.indexOf("result", from) == from) {
      return game.battleResult;
    }
    else if (text.indexOf("money", from) == from) {
      return game.money;
    }
    else if (text.indexOf("random", from) == from) {
      return game.randomResult;
    }
    else if (text.indexOf("x[", from) == from) {
      from += 2;
      int index = Util.parseIntAt(text, from, text.indexOf(']', from));
      return game.sceneMap.getActor(index).tileX;
    }
    else if (text.indexOf("y[", from) == from) {
      from += 2;
      int index = Util.parseIntAt(text, from, text.indexOf(']', from));
      return game.sceneMap.getActor(index).tileY;
    }
    else {
      if (text.indexOf("verify", from) == from) {
        return game.verifyCount;
      }
      if (text.indexOf("pay", from) == from) {
        if (game.verified) {
          return 1;
        }
        else {
          return 0;
        }
      }
      // "last" and "double" both return game.doubleExp.
      if (text.indexOf("last", from) == from) {
        return game.doubleExp;
      }
      if (text.indexOf("part", from) == from) {
        // Parsed on every use, so a non-numeric GameConfig.part throws NumberFormatException.
        return Integer.parseInt(GameConfig.part);
      }
      if (text.indexOf("trade", from) == from) {
        if (GameConfig.musicEnabled) {
          return 1;
        }
        else {
          return 0;
        }
      }
      if (text.indexOf("sms1", from) == from) {
        if (GameConfig.developer.equals("")) {
          return 0;
        }
        else {
          return 1;
        }
      }
      if (text.indexOf("sms2", from) == from) {
        if (GameConfig.homeUrl.equals("")) {
          return 0;
        }
        else {
          return 1;
        }
      }
      if (text.indexOf("double", from) == from) {
        return game.doubleExp;
      }
      // An unrecognised token aborts evaluation with a RuntimeException rather than evaluating to
      // false.
      throw new RuntimeException();
    }
  }
}
