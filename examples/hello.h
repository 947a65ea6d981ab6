# hello.h: prints, sets variables, loops and calls a function it defines
func square(int x) int
  return x * x
end

string greeting = "hello"
int n = 3
println(greeting + " dpdl")
int i = 1
while (i <= n)
  println("square of ${i}: " + square(i))
  i = i + 1
endwhile
exit(n)
